/*
 * Maps a project folder to ProjectData and back. load turns the tab-split records of project.txt
 * into entries, then readUnits reads unit sources from the .ds files and adds modules, folders and
 * units that are on disk but not listed. save compares the data as loaded with the edited data,
 * then renames, moves, writes and deletes folders and unit files to match, and finally rewrites
 * project.txt whole. Every path comes from unitPath or folderDir, built from module names and the
 * chain of folder parents.
 */
package app.assets

import java.io.File

/**
 * The project folder on disk: each module is a folder holding units/ (unit folders and
 * <name>.ds files) and assets/; everything else is one line a record in project.txt, its
 * fields split by tabs.
 */
object ProjectStore {
    /**
     * Lives directly in the project folder; format writes it and load reads it.
     */
    const val FILE_NAME = "project.txt"

    fun load(root: File): ProjectData {
        // A missing file gives no records. Lines are split on tabs before unescape, so an escaped
        // tab inside a field never splits it.
        val records = File(root, FILE_NAME).takeIf { it.isFile }?.readLines().orEmpty()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .map { line -> line.split('\t').map(::unescape) }
        // Drops the kind and pads with eight empty fields, so missing trailing fields read as
        // empty: "pin\tabc" gives it[0] = "abc" and it[1] = "".
        fun rows(kind: String) = records.filter { it[0] == kind }.map { it.drop(1) + List(8) { "" } }

        // Empty id fields become null and a missing or bad order becomes 0. Steps, sets and refs
        // are matched to their owner by the id in their first field, not by where they stand in
        // the file.
        val data = ProjectData(
            modules = rows("module").map { BrowserEntry(it[0], it[1]) },
            folders = rows("folder").map { FolderEntry(it[0], it[3], it[1], it[2].ifEmpty { null }, it[4].toIntOrNull() ?: 0) },
            units = rows("unit").map { FlowEntry(it[0], it[3], it[1], it[2].ifEmpty { null }, status = status(it[4])) },
            scenarios = rows("scenario").map { r ->
                FileItem(
                    r[0], r[3], r[1], r[2].ifEmpty { null }, r[4].toIntOrNull() ?: 0,
                    rows("step").filter { it[0] == r[0] }.map { ScenarioStep(it[1], it[2].ifEmpty { null }, it[3], it[4]) },
                    status(r[5]), tagList(r[6]), references(rows("ref"), r[0]),
                )
            },
            scenarioFolders = rows("sfolder").map { FolderItem(it[0], it[3], it[1], it[2].ifEmpty { null }, it[4].toIntOrNull() ?: 0) },
            chains = rows("chain").map { r ->
                ChainEntry(
                    r[0], r[3], r[1], r[2].ifEmpty { null },
                    rows("set").filter { it[0] == r[0] }.map { ChainSet(it[1], it[2] == "chain") },
                    status(r[4]), tagList(r[5]), references(rows("ref"), r[0]),
                )
            },
            tags = rows("tag").map { TagEntry(it[0], it[2], it[1] == "keep") },
            suites = rows("suite").map { Suite(it[0], it[1], tagList(it[2])) },
            pins = rows("pin").mapTo(LinkedHashSet()) { it[0] },
        )
        return readUnits(root, data)
    }

    /**
     * Writes what changed from [before] to [after]: module folders, unit files and project.txt. A
     * unit file is written only when its source changed, and moved when its path did, so edits made
     * to the files meanwhile stay.
     */
    fun save(root: File, before: ProjectData, after: ProjectData) {
        // A removed module loses its units folder. The module folder itself is deleted only when
        // nothing else, such as assets/, is left in it.
        for (old in before.modules) {
            val new = after.modules.firstOrNull { it.id == old.id }
            if (new == null) {
                File(root, old.name).let { dir ->
                    File(dir, "units").deleteRecursively()
                    if (dir.list()?.isEmpty() == true) dir.delete()
                }
            } else if (new.name != old.name) {
                File(root, old.name).renameTo(File(root, new.name))
            }
        }
        // The old paths, with the module folders as they are now.
        val was = before.copy(modules = before.modules.map { m -> after.modules.firstOrNull { it.id == m.id } ?: m })
        // Folders are made before units are moved or written, so the parent folders of the targets
        // exist.
        after.modules.forEach { File(root, "${it.name}/units").mkdirs() }
        after.folders.forEach { File(root, folderDir(after, it)).mkdirs() }
        val oldUnits = was.units.associateBy { it.id }
        for (unit in after.units) {
            val file = File(root, unitPath(after, unit))
            val old = oldUnits[unit.id]
            val oldFile = old?.let { File(root, unitPath(was, it)) }
            // A unit whose path changed is moved only when its old file exists and nothing is at
            // the new place yet.
            if (oldFile != null && oldFile != file && oldFile.isFile && !file.exists()) oldFile.renameTo(file)
            // An unchanged source whose file is in place is not rewritten, so edits made on disk
            // meanwhile stay. For example, a unit renamed from a to b with the same source has
            // a.ds renamed to b.ds and nothing written.
            if (old?.source != unit.source || !file.isFile) file.writeText(unit.source)
        }
        val kept = after.units.mapTo(HashSet()) { it.id }
        was.units.filter { it.id !in kept }.forEach { File(root, unitPath(was, it)).delete() }
        // Folder paths that are gone are removed longest first, so children go before parents.
        // They are removed only when empty, which is why the stale unit files are deleted first.
        val dirs = after.folders.map { folderDir(after, it) }.toSet()
        (was.folders.map { folderDir(was, it) } - dirs).sortedByDescending { it.length }.forEach { dir ->
            File(root, dir).takeIf { it.list()?.isEmpty() == true }?.delete()
        }
        // Written last, from after alone.
        File(root, FILE_NAME).writeText(format(after))
    }

    /** The path of a unit folder under its module's units/, like "login/errors". */
    private fun folderPath(data: ProjectData, folderId: String?): String {
        val names = ArrayList<String>()
        var walk = data.folders.firstOrNull { it.id == folderId }
        // Walks up by parentId, putting each name in front; the size bound ends the walk if the
        // parents form a loop. A null or unknown id gives "".
        while (walk != null && names.size <= data.folders.size) {
            names.add(0, walk.name)
            walk = data.folders.firstOrNull { it.id == walk.parentId }
        }
        return names.joinToString("/")
    }

    /**
     * Falls back to the module id as the folder name when the module isn't found, as unitPath
     * does.
     */
    private fun folderDir(data: ProjectData, folder: FolderEntry) =
        (data.modules.firstOrNull { it.id == folder.moduleId }?.name ?: folder.moduleId) + "/units/" + folderPath(data, folder.id)

    /** The unit's file: `<module>/units/<folders>/<name>.ds`, relative to the project folder. */
    fun unitPath(data: ProjectData, unit: FlowEntry): String {
        val module = data.modules.firstOrNull { it.id == unit.moduleId }?.name ?: unit.moduleId
        val folders = folderPath(data, unit.folderId)
        // Example: module web, folders login/errors and unit bad give
        // web/units/login/errors/bad.ds; with no folder the result is web/units/bad.ds.
        return "$module/units/" + (if (folders.isEmpty()) "" else "$folders/") + "${unit.name}.ds"
    }

    /** Reads the sources of the listed units, drops those whose file is gone, and adds the files and folders that aren't listed. */
    private fun readUnits(root: File, listed: ProjectData): ProjectData {
        var data = listed
        val ids = IdMaker(data)
        val known = data.modules.map { it.name }.toSet()
        // Any unlisted root folder that holds a units/ folder becomes a module, added in name
        // order.
        root.listFiles { f -> f.isDirectory && f.name !in known && File(f, "units").isDirectory }?.sortedBy { it.name }?.forEach {
            data = data.copy(modules = data.modules + BrowserEntry(ids.next("m"), it.name))
        }
        // Runs after the new modules are added. A listed unit with no file at its path is dropped.
        data = data.copy(units = data.units.mapNotNull { unit ->
            File(root, unitPath(data, unit)).takeIf { it.isFile }?.let { unit.copy(source = it.readText()) }
        })
        for (module in data.modules) {
            val units = File(root, "${module.name}/units")
            if (!units.isDirectory) continue
            // Sorting by path puts each folder before its contents, so a parent is already in data
            // when its children are reached.
            units.walkTopDown().filter { it != units }.sortedBy { it.path }.forEach { file ->
                val rel = file.relativeTo(units).invariantSeparatorsPath
                val parentPath = rel.substringBeforeLast('/', "")
                val parentId = data.folders.firstOrNull { it.moduleId == module.id && folderPath(data, it.id) == parentPath }?.id
                // Anything under a folder that couldn't be matched is skipped.
                if (parentPath.isNotEmpty() && parentId == null) return@forEach
                if (file.isDirectory) {
                    // Folders and units already listed at the same place are kept as they are, so
                    // only new ones get new ids.
                    if (data.folders.none { it.moduleId == module.id && folderPath(data, it.id) == rel }) {
                        data = data.copy(folders = data.folders + FolderEntry(ids.next("f"), file.name, module.id, parentId))
                    }
                } else if (file.name.endsWith(".ds")) {
                    // Only .ds files become units, named without the suffix; other files are
                    // ignored.
                    val name = file.name.removeSuffix(".ds")
                    if (data.units.none { it.moduleId == module.id && it.folderId == parentId && it.name == name }) {
                        data = data.copy(units = data.units + FlowEntry(ids.next("u"), name, module.id, parentId, file.readText()))
                    }
                }
            }
        }
        return data
    }

    private fun format(data: ProjectData): String = buildString {
        // Starts with #, so load skips it.
        appendLine("# Project file: one record a line, fields split by tabs; unit sources are the .ds files.")
        // Null fields are written empty, so they read back as null where load uses ifEmpty.
        fun line(vararg fields: Any?) = appendLine(fields.joinToString("\t") { escape(it?.toString() ?: "") })
        data.modules.forEach { line("module", it.id, it.name) }
        data.folders.forEach { line("folder", it.id, it.moduleId, it.parentId, it.name, it.order) }
        data.units.forEach { line("unit", it.id, it.moduleId, it.folderId, it.name, it.status.name) }
        data.scenarioFolders.forEach { line("sfolder", it.id, it.moduleId, it.parentId, it.name, it.order) }
        for (s in data.scenarios) {
            line("scenario", s.id, s.moduleId, s.folderId, s.name, s.order, s.status.name, s.tags.joinToString(","))
            s.items.forEach { line("step", s.id, it.key, it.unitId, it.name, it.source) }
            s.references.forEach { (key, ref) -> line("ref", s.id, key, ref.path, ref.note) }
        }
        for (c in data.chains) {
            line("chain", c.id, c.moduleId, c.folderId, c.name, c.status.name, c.tags.joinToString(","))
            c.sets.forEach { line("set", c.id, it.ref, if (it.isChain) "chain" else "scenario") }
            c.references.forEach { (key, ref) -> line("ref", c.id, key, ref.path, ref.note) }
        }
        data.tags.forEach { line("tag", it.name, if (it.keepWhenUnused) "keep" else "", it.description) }
        data.suites.forEach { line("suite", it.id, it.name, it.tags.joinToString(",")) }
        data.pins.forEach { line("pin", it) }
    }

    /**
     * When a key repeats, associate keeps its last row.
     */
    private fun references(rows: List<List<String>>, owner: String) =
        rows.filter { it[0] == owner }.associate { it[1] to SourceRef(it[2], it[3].ifEmpty { null }) }

    private fun status(text: String) = StatusKind.entries.firstOrNull { it.name == text } ?: StatusKind.NONE

    /**
     * Example: "a,,b" gives [a, b] and "" gives [].
     */
    private fun tagList(text: String) = text.split(',').filter { it.isNotBlank() }

    /**
     * Backslashes are doubled first, so the ones added for tab, newline and return are not doubled
     * again.
     */
    private fun escape(text: String) =
        text.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r")

    private fun unescape(text: String) = buildString {
        var i = 0
        while (i < text.length) {
            val c = text[i++]
            // A backslash takes the next character: t, n and r give tab, newline and return, and
            // any other character gives itself, so "\\t" reads back as a backslash followed by t.
            // A lone trailing backslash stays as it is.
            if (c != '\\' || i == text.length) { append(c); continue }
            when (val e = text[i++]) {
                't' -> append('\t')
                'n' -> append('\n')
                'r' -> append('\r')
                else -> append(e)
            }
        }
    }
}
