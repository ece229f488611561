package app.assets

import ge.devtool.app.storage.AppNotifications

/**
 * Why [newName] can't be the new name of the file at [destination], or null if it can.
 *
 *     checkFileName(folder, destination, ".env")      // "A file name can't start with a dot"
 *     checkFileName(folder, destination, "icons/logo.svg")
 *         // "A file name has no / or \"
 */
fun checkFileName(
    folder: ModuleAssetsFolder?,
    destination: AssetLocator.AssetDestination,
    newName: String,
): String? {
    // Spaces around the name are ignored here and in renameFile alike, so the checked name is the
    // written one.
    val name = newName.trim()
    return when {
        // The first failing rule wins: ".env" gets the dot message, "icons/logo.svg" the slash
        // message.
        name.any { c -> c == '/' || c == '\\' } -> "A file name has no / or \\"
        name.startsWith(".") -> "A file name can't start with a dot"
        !NameValidator.isValid(name) ->
            "A file name here has no \", $ or control characters, and no @ before a letter"
        // Without a folder, only the name rules apply.
        folder == null -> null
        // The file itself is left out, so "Logo.svg" can become "logo.svg" even though the paths
        // match when case is ignored.
        folder.files.any { file ->
            file.path.equals(siblingPath(destination.path, name), ignoreCase = true) &&
                file.path != destination.path
        } -> "This folder has a file with that name"
        else -> null
    }
}

/**
 * Why [newName] can't be a folder name under [parentPath], or null if it can.
 *
 * [parentPath] is null for the top of the assets:
 *
 *     checkFolderName(folder, "icons", "flags/american") // "A folder name has no / or \"
 *
 * A folder can't share its name with a folder or a file beside it.
 */
fun checkFolderName(
    folder: ModuleAssetsFolder?,
    parentPath: String?,
    newName: String,
): String? {
    val name = newName.trim()
    val path = if (parentPath != null) "$parentPath/$name" else name
    return when {
        name.any { c -> c == '/' || c == '\\' } -> "A folder name has no / or \\"
        name.startsWith(".") -> "A folder name can't start with a dot"
        !NameValidator.isValid(name) ->
            "A folder name here has no \", $ or control characters, and no @ before a letter"
        folder == null -> null
        folder.folders.any { existing -> existing.equals(path, ignoreCase = true) } ||
            folder.files.any { file -> file.path.equals(path, ignoreCase = true) } ->
            "This folder has one with that name"
        else -> null
    }
}

/** The path of [name] in the folder that holds [path]; just [name] at the top. */
fun siblingPath(path: String, name: String): String {
    // "icons/logo.svg" with "a.svg" gives "icons/a.svg"; "logo.svg" has no slash, so it gives
    // "a.svg".
    val parent = path.substringBeforeLast('/', "")
    return if (parent.isEmpty()) name else "$parent/$name"
}

/** Carries the file name to [newParent]; the top of the assets when it is null. */
fun targetPath(oldPath: String, newParent: String?): String {
    // "icons/logo.svg" to "flags" gives "flags/logo.svg"; with no slash the whole path is the file
    // name.
    val fileName = oldPath.substringAfterLast('/')
    return if (newParent != null) "$newParent/$fileName" else fileName
}

/**
 * Why the file at [oldPath] can't move to [newParent], or null when it can.
 */
fun destinationConflict(
    folder: ModuleAssetsFolder,
    oldPath: String,
    newParent: String?,
): String? {
    val newPath = targetPath(oldPath, newParent)
    val parentName = newParent ?: "The top of the assets"
    val message = "$parentName has a ${oldPath.substringAfterLast('/')} already"
    return when {
        // This check comes first because the moving file would otherwise match itself below.
        newPath == oldPath -> null
        folder.files.any { file -> file.path.equals(newPath, ignoreCase = true) } -> message
        else -> null
    }
}

/** [text] in double quotes. */
private fun quote(text: String): String = "\"$text\""

/** [text] with every [Pair.first] in it replaced by [Pair.second]. */
private fun replacePair(text: String, pair: Pair<String, String>): String =
    text.replace(pair.first, pair.second)

/**
 * The edits that carry the references to [oldPath] over to [newPath]: the flow
 * paths, and the sources of the matching inline steps.
 */
fun planChanges(
    snapshot: ProjectSnapshot,
    module: String,
    moduleDir: String,
    oldPath: String,
    newPath: String,
): List<PipelineItem> {
    // The quotes make only a whole path match, so "assets/a.svg" doesn't match inside
    // "assets/a.svg.bak".
    val quoted = quote("assets/$oldPath") to quote("assets/$newPath")
    val modulePaths = quote("$moduleDir/assets/$oldPath") to quote("$moduleDir/assets/$newPath")
    val units = snapshot.flows.mapNotNull { flow ->
        val moduleMatch = flow.module == module && !AssetPathFilter.isExcluded(flow.path)
        val replaced = replacePair(flow.path, modulePaths)
        val path = if (moduleMatch) {
            replacePair(replaced, quoted)
        } else replaced
        // Only flows whose path changed become steps.
        if (path != flow.path) PipelineItem.UnitStep(flow.flowId, path) else null
    }
    val inlines = snapshot.files.flatMap { file ->
        file.steps
            .filterKeys { key -> KeyMatcher.matches(key) }
            .mapNotNull { (inlineId, step) ->
                val source = replacePair(step.source, modulePaths)
                if (source != step.source) PipelineItem.InlineStep(
                    pipelineId = file.pipelineId,
                    inlineId = inlineId,
                    name = step.name,
                    source = source,
                ) else null
            }
    }
    return units + inlines
}

/** How many functions units still name assets/[path]. */
fun countReferences(snapshot: ProjectSnapshot, path: String): Int {
    val quoted = quote("assets/$path")
    // Only excluded units are counted, since planChanges never rewrites their bare "assets/…"
    // paths; they are counted across every module.
    return snapshot.flows.count { flow ->
        AssetPathFilter.isExcluded(flow.path) && flow.path.contains(quoted)
    }
}

/**
 * Renames the file at [destination] to [newName] in its own folder; once it is
 * written, the references follow.
 */
fun renameFile(
    context: () -> ExportContext,
    workspace: WorkspaceCallbacks,
    destination: AssetLocator.AssetDestination,
    newName: String,
) {
    val folder = workspace.modules[destination.module] ?: return
    // The match is exact; a missing module or file does nothing.
    val file = folder.files.firstOrNull { it.path == destination.path } ?: return
    val name = newName.trim()
    val newPath = siblingPath(destination.path, name)
    // The references change only after the pick completes, and context() is called only then, so
    // the snapshot is taken after the file is written.
    workspace.renameOnDisk(file.file, name) { runRename(context, destination, folder, newPath) }
}

/**
 * Moves the file at [oldPath] to the folder named by [newParent]; once it is
 * exported, the references follow.
 */
fun moveAsset(
    context: () -> ExportContext,
    workspace: WorkspaceCallbacks,
    module: String,
    oldPath: String,
    newParent: String?,
) {
    val folder = workspace.modules[module] ?: return
    val file = folder.files.firstOrNull { it.path == oldPath } ?: return
    val newPath = targetPath(oldPath, newParent)
    // Dropping a file on its own folder does nothing and shows nothing.
    if (newPath == oldPath) return
    // A conflict stops the move before anything is exported.
    val conflict = destinationConflict(folder, oldPath, newParent)
    if (conflict != null) {
        AppNotifications.error("Couldn't move $oldPath", conflict)
        return
    }
    workspace.moveOnDisk(module, file.file, newParent) {
        runMove(context, module, folder, oldPath, newPath)
    }
}

/** "1 step", "3 steps". */
private fun pluralize(count: Int, word: String): String =
    if (count == 1) "1 $word" else "$count ${word}s"

/**
 * Applies the edits from [planChanges] and reports them under [message], with a
 * warning for the functions units that still name the old path.
 */
private fun applyChanges(
    context: ExportContext,
    module: String,
    moduleDir: String,
    oldPath: String,
    newPath: String,
    message: String,
) {
    val items = planChanges(context, module, moduleDir, oldPath, newPath)
    items.forEach { item ->
        when (item) {
            is PipelineItem.UnitStep -> context.actions.onUnitStep(item.flowId, item.source)
            is PipelineItem.InlineStep -> context.actions.onInlineStep(item.pipelineId, item.inlineId, item.name, item.source)
        }
    }
    // With 3 items and 1 ref: "updated 3 steps; 1 functions unit still names assets/x".
    val changes = if (items.isEmpty()) "no step named it" else "updated ${pluralize(items.size, "step")}"
    val refs = countReferences(context, oldPath)
    val stale = if (refs == 0) "" else {
        "; ${pluralize(refs, "functions unit")} still ${if (refs == 1) "names" else "name"} assets/$oldPath"
    }
    AppNotifications.success(message, "$changes$stale")
}

/**
 * [newName] receives the full path from siblingPath, so the message reads e.g. "Renamed to
 * icons/a.svg".
 */
private fun runRename(
    context: () -> ExportContext,
    destination: AssetLocator.AssetDestination,
    folder: ModuleAssetsFolder,
    newName: String,
) = applyChanges(context(), destination.module, folder.moduleDir, destination.path, newName, message = "Renamed to $newName")

private fun runMove(
    context: () -> ExportContext,
    module: String,
    folder: ModuleAssetsFolder,
    oldPath: String,
    newPath: String,
) = applyChanges(context(), module, folder.moduleDir, oldPath, newPath, message = "Moved to $newPath")
