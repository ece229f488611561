/*
 * Holds an open project's entries (modules, unit folders, units, scenario folders, scenarios,
 * chains, suites, tags and pins) in one ProjectData value. Every edit goes through change, which
 * records the previous value with a label, swaps the state and hands the before and after values
 * to ProjectStore.save. The inner command classes are the entry points for the tree, dialogs and
 * pickers. Each one looks up what it needs, then passes a ProjectData transform to change or
 * create. The private ProjectData extensions at the bottom do the tree work: subtrees by parent
 * links, cascading deletes, moves that keep names unique, and deep copies with ids from IdMaker.
 * Undo pops the latest history entry and saves the reverse transition.
 */
package app.assets

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ge.devtool.app.storage.AppNotifications
import java.io.File

/**
 * Other code refers to the project under these names; each is the same Project type.
 */
typealias ExportContext = Project
typealias FlowGraph = Project
typealias ProjectSnapshot = Project

/**
 * The open project, read from and saved to [folder]. The data sits in one snapshot state that
 * each change replaces, so the tree recomposes after a change, and undo puts back an earlier one.
 */
class Project(val folder: File, initial: ProjectData = ProjectData()) {
    /**
     * Reassigned only by change and undo, so the getters below always read one whole value.
     */
    private var data by mutableStateOf(initial)
    /**
     * Each entry pairs the data before a change with that change's label. change appends an entry
     * and undo removes the last one, so undo steps back through edits in reverse order.
     */
    private val history = ArrayList<Pair<ProjectData, String>>()

    val name: String get() = folder.name
    val entries: ProjectData get() = data

    /**
     * Several getters read the same list under different names: modules, items, groups and
     * browserEntries all return data.modules, and flows and expanded both return data.units.
     */
    val modules: List<BrowserEntry> get() = data.modules
    val items: List<BrowserEntry> get() = data.modules
    val groups: List<BrowserEntry> get() = data.modules
    val browserEntries: List<BrowserEntry> get() = data.modules
    val folders: List<FolderEntry> get() = data.folders
    val packages: List<FolderEntry> get() = data.folders
    val flows: List<FlowEntry> get() = data.units
    val expanded: List<FlowEntry> get() = data.units
    val files: List<FileItem> get() = data.scenarios
    val scenarios: List<FileItem> get() = data.scenarios
    val pipelines: List<FileItem> get() = data.scenarios
    val scenarioFolders: List<FolderItem> get() = data.scenarioFolders
    val chains: List<ChainEntry> get() = data.chains
    val tags: List<TagEntry> get() = data.tags
    val projects: List<Suite> get() = data.suites
    /** Each unit's folder and each folder's parent. */
    val links: List<Pair<String, String?>>
        get() = data.units.map { it.id to it.folderId } + data.folders.map { it.id to it.parentId }

    /**
     * Function forms of the getters above; as with them, nodes returns the modules, items the
     * units and targets the scenario folders.
     */
    fun modules() = modules
    fun nodes() = modules
    fun items() = flows
    fun files() = files
    fun chains() = chains
    fun folders() = folders
    fun folderItems() = scenarioFolders
    fun targets() = scenarioFolders
    fun sources() = folders

    /**
     * Lookups by id scan the current list and give null when nothing matches; flow and findFlow,
     * pipeline and findFile, and findChain are other names for the same three lookups.
     */
    fun item(id: String) = data.units.firstOrNull { it.id == id }
    fun flow(id: String) = item(id)
    fun findFlow(id: String) = item(id)
    fun file(id: String) = data.scenarios.firstOrNull { it.id == id }
    fun pipeline(id: String) = file(id)
    fun findFile(id: String) = file(id)
    fun chain(id: String) = data.chains.firstOrNull { it.id == id }
    fun findChain(id: String) = chain(id)

    /** Units directly in the unit folder [id], or at the top of the module [id]. */
    fun itemsOf(id: String) =
        data.units.filter { it.folderId == id || (it.folderId == null && it.moduleId == id) }.sortedBy { it.name.lowercase() }
    /**
     * Unlike itemsOf, this keeps list order and takes only units whose folder is exactly folderId.
     */
    fun itemsIn(folderId: String) = data.units.filter { it.folderId == folderId }
    /**
     * Folders sort by their order field first, then by name ignoring case (folderOrder in the
     * companion).
     */
    fun subfolders(folderId: String) = data.folders.filter { it.parentId == folderId }.sortedWith(folderOrder)
    fun childFoldersOf(folderId: String) = subfolders(folderId)
    /** The top unit folders of a module. */
    fun stepsOf(moduleId: String) =
        data.folders.filter { it.moduleId == moduleId && it.parentId == null }.sortedWith(folderOrder)
    /**
     * A missing folder counts as order 0.
     */
    fun orderOf(folderId: String) = data.folders.firstOrNull { it.id == folderId }?.order ?: 0

    /**
     * Only folders with no parent, that is, the top level of the module's scenarios.
     */
    fun rootFolders(moduleId: String) =
        data.scenarioFolders.filter { it.moduleId == moduleId && it.parentId == null }.sortedWith(scenarioFolderOrder)
    fun foldersOf(parentId: String) = data.scenarioFolders.filter { it.parentId == parentId }.sortedWith(scenarioFolderOrder)
    fun childFolders(parentId: String) = foldersOf(parentId)
    /**
     * Sorted by the order field that creation and paste assign with nextScenarioOrder.
     */
    fun pipelinesOf(moduleId: String) = data.scenarios.filter { it.moduleId == moduleId }.sortedBy { it.order }
    fun rootPipelines(moduleId: String) = pipelinesOf(moduleId).filter { it.folderId == null }
    fun childPipelines(folderId: String) = data.scenarios.filter { it.folderId == folderId }.sortedBy { it.order }
    /**
     * Direct children only: the subfolders and scenarios one level down, not their contents.
     */
    fun childCount(folderId: String) = foldersOf(folderId).size + childPipelines(folderId).size
    /** Scenarios in the scenario folder or any folder below it. */
    fun countScenarios(folderId: String): Int {
        // The tree includes folderId itself, so scenarios directly in it count too.
        val tree = data.scenarioFolderTree(folderId)
        return data.scenarios.count { it.folderId in tree }
    }
    fun chainsOf(moduleId: String) = data.chains.filter { it.moduleId == moduleId }

    /**
     * pins holds ids of both scenarios and chains.
     */
    fun isPinned(id: String) = id in data.pins

    /**
     * Passes this project as the graph to the package-level function of the same name.
     */
    fun expandWithDescendants(roots: Set<String>) = app.assets.expandWithDescendants(this, roots)

    /**
     * Command groups handed to the UI; each inner class shares this project's state and edits it
     * through change.
     */
    val api = Api()
    val handlers = Handlers()
    val actions = ActionCallbacks(this)
    val unitCommands = UnitCommands()
    val config = Config()
    private val callbacks = Callbacks()
    private val undoActions = UndoActions()

    /**
     * callbacks and undoActions are private fields exposed through these functions; repository
     * returns the project itself.
     */
    fun callbacks() = callbacks
    fun repository() = this
    fun undoActions() = undoActions

    /** Creating and moving entries, as the dialogs and pickers ask. */
    inner class Api {
        val scenarios = ScenarioCommands()

        /**
         * Names are trimmed and made unique against every module, ignoring case. For example, with
         * a module "Core" already there, "core " becomes "core copy".
         */
        fun createModule(name: String): String = create("creation of module \"${name.trim()}\"") { ids ->
            val id = ids.next("m")
            id to copy(modules = modules + BrowserEntry(id, uniqueName(name.trim(), modules.map { it.name })))
        }

        fun createUnit(name: String, moduleId: String, folderId: String?): String = create("creation of unit \"${name.trim()}\"") { ids ->
            val id = ids.next("u")
            // Names need only be unique among units with the same module and folder, so two
            // folders can each hold a unit "Login".
            val taken = units.filter { it.moduleId == moduleId && it.folderId == folderId }.map { it.name }
            id to copy(units = units + FlowEntry(id, uniqueName(name.trim(), taken), moduleId, folderId))
        }

        fun createPipeline(name: String, moduleId: String, folderId: String?): String = create("creation of scenario \"${name.trim()}\"") { ids ->
            val id = ids.next("s")
            // The scenario goes after the module's others: with orders 1, 2 and 5 in use, it gets
            // 6.
            id to copy(scenarios = scenarios + FileItem(id, name.trim(), moduleId, folderId, nextScenarioOrder(moduleId)))
        }

        fun createChain(name: String, moduleId: String): String = create("creation of chain \"${name.trim()}\"") { ids ->
            val id = ids.next("c")
            id to copy(chains = chains + ChainEntry(id, name.trim(), moduleId))
        }

        /** Makes a unit folder under [parentId] (the top of [moduleId] when null); its id, or null when the parent is gone. */
        fun createUnitFolder(parentId: String?, moduleId: String, name: String): String? {
            // Checked first, so a missing parent gives null with no change recorded.
            if (parentId != null && data.folders.none { it.id == parentId }) return null
            return create("creation of folder \"${name.trim()}\"") { ids ->
                val id = ids.next("f")
                // A parent's module wins over moduleId, so a folder always sits in its parent's
                // module.
                val module = folders.firstOrNull { it.id == parentId }?.moduleId ?: moduleId
                val taken = folders.filter { it.moduleId == module && it.parentId == parentId }.map { it.name }
                id to copy(folders = folders + FolderEntry(id, uniqueName(name.trim(), taken), module, parentId))
            }
        }

        /** Moves units into a unit folder, or to the top of their module when [folderId] is null. */
        fun moveFlowsToPackage(flowIds: List<String>, folderId: String?) =
            change("move of ${count(flowIds.size, "unit")}") { moveUnits(flowIds, null, folderId) }

        fun addFlowToScenario(scenarioId: String, flowId: String) {
            // An unknown unit or scenario id makes this a no-op with no history entry.
            val unit = item(flowId) ?: return
            val scenario = file(scenarioId) ?: return
            change("adding of \"${unit.name}\" to \"${scenario.name}\"") {
                // Steps run in list order, so the new step goes last; its key is one above the
                // highest "unit-" number in the scenario.
                val step = ScenarioStep(nextStepKey(scenario, "unit"), unitId = flowId)
                copy(scenarios = scenarios.map { if (it.id == scenarioId) it.copy(items = it.items + step) else it })
            }
        }

        fun addPipelineToChain(chainId: String, scenarioId: String) {
            val scenario = file(scenarioId) ?: return
            val chain = chain(chainId) ?: return
            change("adding of \"${scenario.name}\" to \"${chain.name}\"") {
                // The set goes at the end of the chain's list; a scenario already in the chain is
                // added again.
                copy(chains = chains.map { if (it.id == chainId) it.copy(sets = it.sets + ChainSet(scenarioId)) else it })
            }
        }
    }

    /**
     * Scenario folder creation and scenario moves, reached as api.scenarios.
     */
    inner class ScenarioCommands {
        /** Makes a scenario folder under [parentId], or at the top of the module's scenarios. */
        fun create(name: String, moduleId: String, parentId: String?): String = create("creation of folder \"${name.trim()}\"") { ids ->
            val id = ids.next("g")
            id to copy(scenarioFolders = scenarioFolders + FolderItem(id, name.trim(), moduleId, parentId))
        }

        /** Moves scenarios into a scenario folder (and its module), or to the top of [moduleId] or their own module. */
        fun moveTo(ids: List<String>, folderId: String?, moduleId: String? = null) =
            change("move of ${count(ids.size, "scenario")}") { moveScenarios(ids, moduleId, folderId) }

        /**
         * With no moduleId, scenarios stay in their own module unless the target folder belongs to
         * another.
         */
        fun moveToModule(ids: List<String>, folderId: String?) = moveTo(ids, folderId)
    }

    /**
     * Holds the paste commands as handlers.commands, where UnitCommands reaches them.
     */
    inner class Handlers {
        val commands = PasteCommands()
    }

    /** Paste of cut or copied entries: a cut moves them, a copy makes new ones. */
    inner class PasteCommands {
        /** Null when done, else why not. */
        fun pasteFlows(flowIds: List<String>, folderIds: List<String>, isCut: Boolean, moduleId: String, folderId: String?): String? {
            // Label for the history entry: 2 units and 1 folder give "2 units and 1 folder", and
            // an empty part is left out.
            val what = listOfNotNull(
                count(flowIds.size, "unit").takeIf { flowIds.isNotEmpty() },
                count(folderIds.size, "folder").takeIf { folderIds.isNotEmpty() },
            ).joinToString(" and ")
            if (isCut) {
                // Folders move before units and outside change. So when a folder would be dropped
                // into itself or below itself, the message returns before any history entry or
                // save.
                val moved = data.moveFolders(folderIds, moduleId, folderId) ?: return "A folder can't go into itself."
                // Units are then moved on top of the moved folders; with folderId null they go to
                // the top of moduleId, not their own module.
                change("move of $what") { moved.moveUnits(flowIds, moduleId, folderId) }
            } else {
                change("paste of $what") {
                    // One IdMaker serves the whole paste and is seeded from the data before it, so
                    // each new folder and unit gets a number above all those in use and above each
                    // other.
                    val ids = IdMaker(this)
                    var out = this
                    // this, the data before the paste, is the source for every copy, so copying a
                    // folder into itself reads only the original folders and stops.
                    for (id in folderIds) out = out.copyFolder(this, id, moduleId, folderId, ids, top = true)
                    for (id in flowIds) out = out.copyUnit(this, id, moduleId, folderId, ids.next("u"), top = true)
                    out
                }
            }
            return null
        }

        fun pasteScenarios(ids: List<String>, isCut: Boolean, moduleId: String, folderId: String?) {
            // A cut moves scenarios without renaming them; a copy gets a new id, a free name in
            // the destination and the next order.
            if (isCut) return change("move of ${count(ids.size, "scenario")}") { moveScenarios(ids, moduleId, folderId) }
            change("paste of ${count(ids.size, "scenario")}") {
                val newIds = IdMaker(this)
                ids.fold(this) { out, id ->
                    val s = out.scenarios.firstOrNull { it.id == id } ?: return@fold out
                    // taken reads out, so copies made earlier in the same paste count: pasting
                    // "Login" twice into a folder that already holds it gives "Login copy" and
                    // "Login copy 2".
                    val taken = out.scenarios.filter { it.moduleId == moduleId && it.folderId == folderId }.map { it.name }
                    val copy = s.copy(id = newIds.next("s"), name = uniqueName(s.name, taken), moduleId = moduleId,
                        folderId = folderId, order = out.nextScenarioOrder(moduleId))
                    out.copy(scenarios = out.scenarios + copy)
                }
            }
        }

        fun pasteChains(ids: List<String>, isCut: Boolean, moduleId: String) {
            // A cut changes only the module and clears folderId; names are left as they are.
            if (isCut) return change("move of ${count(ids.size, "chain")}") {
                copy(chains = chains.map { if (it.id in ids) it.copy(moduleId = moduleId, folderId = null) else it })
            }
            change("paste of ${count(ids.size, "chain")}") {
                val newIds = IdMaker(this)
                ids.fold(this) { out, id ->
                    val c = out.chains.firstOrNull { it.id == id } ?: return@fold out
                    // Chain names only need to be unique within the module.
                    val taken = out.chains.filter { it.moduleId == moduleId }.map { it.name }
                    out.copy(chains = out.chains + c.copy(id = newIds.next("c"), name = uniqueName(c.name, taken), moduleId = moduleId, folderId = null))
                }
            }
        }
    }

    /** Unit moves of a drag: the units and folders land in [moduleId], in [folderId] when set. */
    inner class UnitCommands {
        fun move(flowIds: List<String>, folderIds: List<String>, isCut: Boolean, moduleId: String, folderId: String?) {
            // pasteFlows returns null on success, so only a refused move shows an error
            // notification.
            val error = handlers.commands.pasteFlows(flowIds, folderIds, isCut, moduleId, folderId)
            if (error != null) AppNotifications.error("Couldn't move", error)
        }
    }

    /** Rewrites a unit's source (the asset reference rewrites). */
    fun onUnitStep(flowId: String, source: String) {
        // An unknown id does nothing; only the unit's source changes.
        val unit = item(flowId) ?: return
        change("update of unit \"${unit.name}\"") { copy(units = units.map { if (it.id == flowId) it.copy(source = source) else it }) }
    }

    /** Rewrites an inline step of a scenario. */
    fun onInlineStep(pipelineId: String, inlineId: String, name: String, source: String) {
        val scenario = file(pipelineId) ?: return
        // Only the step whose key equals inlineId in that scenario changes; other scenarios pass
        // through unchanged.
        change("update of a step of \"${scenario.name}\"") {
            copy(scenarios = scenarios.map { s ->
                if (s.id != pipelineId) s
                else s.copy(items = s.items.map { if (it.key == inlineId) it.copy(name = name, source = source) else it })
            })
        }
    }

    /** Pins a scenario or chain to home, or unpins it. */
    fun togglePin(id: String) {
        // Read before the change, so the label and the edit agree on the direction.
        val pinned = isPinned(id)
        // Only scenario and chain ids have a label; any other id returns here and nothing is
        // pinned.
        val label = file(id)?.name ?: chain(id)?.name ?: return
        change("${if (pinned) "unpinning" else "pinning"} of \"$label\"") { copy(pins = if (pinned) pins - id else pins + id) }
    }

    /** Delete and rename handlers of the tree; renames take (id, new name). */
    inner class Callbacks {
        private val folderHandlers = ScenarioFolderHandlers()

        /**
         * Each handler is a closure that looks the entry up when called, not when created, so a
         * handler kept by the UI sees the latest data.
         */
        fun flowHandler(): (String) -> Unit = { id ->
            item(id)?.let { u -> change("deletion of unit \"${u.name}\"") { withoutUnits(setOf(id)) } }
        }
        fun pipelineHandler(): (String) -> Unit = { id ->
            file(id)?.let { s -> change("deletion of scenario \"${s.name}\"") { withoutScenarios(setOf(id)) } }
        }
        fun chainHandler(): (String) -> Unit = { id ->
            chain(id)?.let { c -> change("deletion of chain \"${c.name}\"") { withoutChains(setOf(id)) } }
        }
        fun packageHandler(): (String) -> Unit = { id ->
            data.folders.firstOrNull { it.id == id }?.let { f ->
                change("deletion of folder \"${f.name}\"") {
                    // The folder and all folders below it go, with their units and any scenario
                    // steps that run those units (withoutUnits).
                    val tree = folderTree(id)
                    copy(folders = folders.filter { it.id !in tree })
                        .withoutUnits(units.filter { it.folderId in tree }.mapTo(HashSet()) { it.id })
                }
            }
        }
        /**
         * Deleting a module also removes its folders, scenario folders, units, scenarios and
         * chains, along with the steps, chain sets and pins that point at them (withoutModule).
         */
        fun moduleHandler(): (String) -> Unit = { id ->
            data.modules.firstOrNull { it.id == id }?.let { m -> change("deletion of module \"${m.name}\"") { withoutModule(id) } }
        }
        fun folderHandlers() = folderHandlers

        fun flowRenameHandler(): (String, String) -> Unit = { id, name ->
            item(id)?.let { u ->
                change("rename of unit \"${u.name}\"") {
                    // The unit itself is left out of taken, so renaming "Login" to "login" keeps
                    // "login" instead of adding " copy".
                    val taken = units.filter { it.moduleId == u.moduleId && it.folderId == u.folderId && it.id != id }.map { it.name }
                    copy(units = units.map { if (it.id == id) it.copy(name = uniqueName(name.trim(), taken)) else it })
                }
            }
        }
        fun pipelineRenameHandler(): (String, String) -> Unit = { id, name ->
            file(id)?.let { s ->
                change("rename of scenario \"${s.name}\"") { copy(scenarios = scenarios.map { if (it.id == id) it.copy(name = name.trim()) else it }) }
            }
        }
        fun chainRenameHandler(): (String, String) -> Unit = { id, name ->
            chain(id)?.let { c ->
                change("rename of chain \"${c.name}\"") { copy(chains = chains.map { if (it.id == id) it.copy(name = name.trim()) else it }) }
            }
        }
        fun folderRenameHandler(): (String, String) -> Unit = { id, name ->
            data.folders.firstOrNull { it.id == id }?.let { f ->
                change("rename of folder \"${f.name}\"") {
                    // Same exclusion as for units: the folder's own name never counts as taken.
                    val taken = folders.filter { it.moduleId == f.moduleId && it.parentId == f.parentId && it.id != id }.map { it.name }
                    copy(folders = folders.map { if (it.id == id) it.copy(name = uniqueName(name.trim(), taken)) else it })
                }
            }
        }
        /** Renames a module, and with it its folder on disk. */
        fun moduleRenameHandler(): (String, String) -> Unit = { id, name ->
            data.modules.firstOrNull { it.id == id }?.let { m ->
                change("rename of module \"${m.name}\"") {
                    // Module names are unique project-wide.
                    val taken = modules.filter { it.id != id }.map { it.name }
                    copy(modules = modules.map { if (it.id == id) it.copy(name = uniqueName(name.trim(), taken)) else it })
                }
            }
        }
    }

    /**
     * Delete and rename for scenario folders, reached through Callbacks.folderHandlers.
     */
    inner class ScenarioFolderHandlers {
        /** Deletes the folder and the folders in it; their scenarios move up to the folder's parent. */
        fun deleteHandler(): (String) -> Unit = { id ->
            data.scenarioFolders.firstOrNull { it.id == id }?.let { f ->
                change("deletion of folder \"${f.name}\"") {
                    // The tree includes the folder itself, so scenarios from it and from every
                    // folder below it land in f.parentId, which is the top of the module when it
                    // is null.
                    val tree = scenarioFolderTree(id)
                    copy(
                        scenarioFolders = scenarioFolders.filter { it.id !in tree },
                        scenarios = scenarios.map { if (it.folderId in tree) it.copy(folderId = f.parentId) else it },
                    )
                }
            }
        }

        fun renameHandler(): (String, String) -> Unit = { id, name ->
            data.scenarioFolders.firstOrNull { it.id == id }?.let { f ->
                change("rename of folder \"${f.name}\"") {
                    // The new name is trimmed and stored as is.
                    copy(scenarioFolders = scenarioFolders.map { if (it.id == id) it.copy(name = name.trim()) else it })
                }
            }
        }
    }

    /**
     * Gives the UI its undo entry point; the returned closure calls undo each time it runs.
     */
    inner class UndoActions {
        /** Undoes the last change; the text tells what was undone, null when there was nothing. */
        fun undoHandler(): () -> String? = { undo() }
    }

    /**
     * A tag commit is a single change, so one undo puts back both the tag list and the tags taken
     * off entries.
     */
    inner class Config {
        /** Saves the tag list and takes the [removed] tags off every scenario, chain and suite. */
        fun onCommit(tags: List<TagEntry>, removed: Set<String>) = change("tag changes") {
            copy(
                tags = tags,
                scenarios = scenarios.map { s -> s.copy(tags = s.tags - removed) },
                chains = chains.map { c -> c.copy(tags = c.tags - removed) },
                suites = suites.map { s -> s.copy(tags = s.tags - removed) },
            )
        }
    }

    /** Puts back the data before the last change; what was undone, or null when there is nothing to undo. */
    private fun undo(): String? {
        // An empty history returns null before touching data.
        val (before, what) = history.removeLastOrNull() ?: return null
        val after = data
        data = before
        // Saved as a change from the current data back to the restored one, so the store sees the
        // same kind of transition as a forward edit. Undo adds no history entry, so nothing can be
        // redone.
        save(after, before)
        return "Undone: $what"
    }

    /**
     * The edit is a transform of the current data; keeping before lets history and the store both
     * get the exact value that was replaced.
     */
    private fun change(what: String, edit: ProjectData.() -> ProjectData) {
        val before = data
        val after = before.edit()
        // An edit that gives an equal value records and saves nothing, so a command that changes
        // nothing leaves undo untouched.
        if (after == before) return
        history += before to what
        data = after
        save(before, after)
    }

    private fun create(what: String, make: ProjectData.(IdMaker) -> Pair<String, ProjectData>): String {
        // make runs on the current data with a fresh IdMaker and returns the new id with the new
        // data. change then installs that data, and the id is returned even when the data came out
        // equal.
        val (id, after) = data.make(IdMaker(data))
        change(what) { after }
        return id
    }

    private fun save(before: ProjectData, after: ProjectData) {
        // A failed save shows an error; the in-memory change and its history entry stay.
        runCatching { ProjectStore.save(folder, before, after) }
            .onFailure { AppNotifications.error("ProjectModel", "Couldn't save the project", it) }
    }

    companion object {
        /** Reads the project in [folder]; a folder with nothing in it gives an empty project. */
        fun load(folder: File) = Project(folder, ProjectStore.load(folder))

        /**
         * Equal orders fall back to alphabetical order ignoring case.
         */
        private val folderOrder = compareBy<FolderEntry>({ it.order }, { it.name.lowercase() })
        private val scenarioFolderOrder = compareBy<FolderItem>({ it.order }, { it.name.lowercase() })
    }
}

/** Every key to mark in the tree: the flagged units, scenarios and chains, and the unit folders around flagged units. */
fun collectVisibleKeys(graph: FlowGraph): Set<String> {
    // Flagged units come first in the result, then what expandWithDescendants gives for them, then
    // flagged scenarios and chains; duplicates drop out since the result is a set.
    val flagged = graph.flows.filter { it.status == StatusKind.FLAGGED }
    return flagged.mapTo(LinkedHashSet()) { it.id } +
        graph.expandWithDescendants(flagged.mapTo(HashSet()) { it.id }) +
        graph.files.filter { it.status == StatusKind.FLAGGED }.map { it.id } +
        graph.chains.filter { it.status == StatusKind.FLAGGED }.map { it.id }
}

/** [name], or "[name] copy", "[name] copy 2"… when [taken] has it (case ignored). */
internal fun uniqueName(name: String, taken: Collection<String>): String {
    // Compares ignoring case by lowering both sides. With "Login" and "login copy" taken, "login"
    // gives "login copy 2", keeping its own spelling.
    val lower = taken.mapTo(HashSet()) { it.lowercase() }
    if (name.lowercase() !in lower) return name
    var candidate = "$name copy"
    var n = 2
    while (candidate.lowercase() in lower) candidate = "$name copy ${n++}"
    return candidate
}

/**
 * count(1, "unit") gives "1 unit" and any other number gives the plural, so 0 gives "0 units".
 */
private fun count(n: Int, word: String) = if (n == 1) "1 $word" else "$n ${word}s"

/** New ids: a kind prefix and the next number after the ones in use. */
internal class IdMaker(data: ProjectData) {
    /**
     * The highest number seen for each prefix.
     */
    private val last = HashMap<String, Int>()

    init {
        // Ids of every kind are read, so a new id never repeats one in use anywhere in the
        // project.
        val ids = data.modules.map { it.id } + data.folders.map { it.id } + data.units.map { it.id } +
            data.scenarios.map { it.id } + data.scenarioFolders.map { it.id } + data.chains.map { it.id } +
            data.suites.map { it.id }
        for (id in ids) {
            // The prefix is the leading letters: "u12" gives "u" and 12, and an id whose rest
            // isn't a number, such as "u12a", adds nothing.
            val prefix = id.takeWhile { it.isLetter() }
            id.drop(prefix.length).toIntOrNull()?.let { last[prefix] = maxOf(last[prefix] ?: 0, it) }
        }
    }

    fun next(prefix: String): String {
        // With "u3" and "u7" in use, next("u") gives "u8" and then "u9"; a prefix not seen yet
        // starts at 1.
        val n = (last[prefix] ?: 0) + 1
        last[prefix] = n
        return "$prefix$n"
    }
}

/** The unit folder [id] and every folder below it. */
internal fun ProjectData.folderTree(id: String) = subtree(id, folders.map { it.id to it.parentId })

/**
 * Same walk as folderTree, over scenario folders; the result includes id.
 */
internal fun ProjectData.scenarioFolderTree(id: String) = subtree(id, scenarioFolders.map { it.id to it.parentId })

/** [id] and every id below it, from (id, parent id) links. */
private fun subtree(id: String, links: List<Pair<String, String?>>): Set<String> {
    // A breadth-first walk from id. out.add is false for an id already seen, so a parent cycle
    // can't loop forever.
    val out = LinkedHashSet<String>()
    val queue = ArrayDeque(listOf(id))
    while (queue.isNotEmpty()) {
        val f = queue.removeFirst()
        if (out.add(f)) queue.addAll(links.filter { it.second == f }.map { it.first })
    }
    return out
}

/**
 * One above the module's highest order, or 1 for a module with no scenarios.
 */
private fun ProjectData.nextScenarioOrder(moduleId: String) =
    (scenarios.filter { it.moduleId == moduleId }.maxOfOrNull { it.order } ?: 0) + 1

private fun nextStepKey(scenario: FileItem, kind: String): String {
    // Keys of another kind, such as "inline-2", don't parse after removePrefix and are ignored:
    // keys "unit-1", "unit-4" and "inline-2" give "unit-5".
    val used = scenario.items.mapNotNull { it.key.removePrefix("$kind-").toIntOrNull() }
    return "$kind-${(used.maxOrNull() ?: 0) + 1}"
}

/** Drops units and the scenario steps that run them. */
private fun ProjectData.withoutUnits(ids: Set<String>) = copy(
    units = units.filter { it.id !in ids },
    scenarios = scenarios.map { s -> if (s.items.any { it.unitId in ids }) s.copy(items = s.items.filter { it.unitId !in ids }) else s },
)

/**
 * Also drops the chain sets that run the scenarios (sets that aren't chains) and unpins them.
 */
private fun ProjectData.withoutScenarios(ids: Set<String>) = copy(
    scenarios = scenarios.filter { it.id !in ids },
    chains = chains.map { c -> c.copy(sets = c.sets.filterNot { !it.isChain && it.ref in ids }) },
    pins = pins - ids,
)

/**
 * Sets inside other chains that run a removed chain go too, so no chain is left pointing at a
 * deleted one.
 */
private fun ProjectData.withoutChains(ids: Set<String>) = copy(
    chains = chains.filter { it.id !in ids }.map { c -> c.copy(sets = c.sets.filterNot { it.isChain && it.ref in ids }) },
    pins = pins - ids,
)

/**
 * Drops the module's folders directly, then removes its units, scenarios and chains through the
 * other helpers, so steps, chain sets and pins in other modules that pointed at them are cleaned
 * as well.
 */
private fun ProjectData.withoutModule(id: String) =
    copy(
        modules = modules.filter { it.id != id },
        folders = folders.filter { it.moduleId != id },
        scenarioFolders = scenarioFolders.filter { it.moduleId != id },
    )
        .withoutUnits(units.filter { it.moduleId == id }.mapTo(HashSet()) { it.id })
        .withoutScenarios(scenarios.filter { it.moduleId == id }.mapTo(HashSet()) { it.id })
        .withoutChains(chains.filter { it.moduleId == id }.mapTo(HashSet()) { it.id })

/** Units land in [folderId] (and its module), else at the top of [moduleId] or of their own module. */
private fun ProjectData.moveUnits(ids: List<String>, moduleId: String?, folderId: String?): ProjectData {
    // A folderId that matches no unit folder, including null, gives no folder, so the module comes
    // from moduleId or from the unit itself.
    val folder = folders.firstOrNull { it.id == folderId }
    return ids.fold(this) { out, id ->
        val unit = out.units.firstOrNull { it.id == id } ?: return@fold out
        // Module precedence: the folder's module, then moduleId, then the unit's own.
        val module = folder?.moduleId ?: moduleId ?: unit.moduleId
        // A unit already in place is skipped, so it isn't renamed against its own name.
        if (unit.moduleId == module && unit.folderId == folderId) return@fold out
        // taken reads out, so units moved earlier in the same call count: moving two units named
        // "Login" into one empty folder gives "Login" and "Login copy".
        val taken = out.units.filter { it.moduleId == module && it.folderId == folderId }.map { it.name }
        out.copy(units = out.units.map {
            if (it.id == id) it.copy(moduleId = module, folderId = folderId, name = uniqueName(it.name, taken)) else it
        })
    }
}

/** Null when a folder would go into itself. */
private fun ProjectData.moveFolders(ids: List<String>, moduleId: String, parentId: String?): ProjectData? {
    // The parent's module wins over moduleId.
    val parent = folders.firstOrNull { it.id == parentId }
    val module = parent?.moduleId ?: moduleId
    return ids.fold(this) { out, id ->
        val f = out.folders.firstOrNull { it.id == id } ?: return@fold out
        // tree is the moved folder and everything below it.
        val tree = out.folderTree(id)
        // A parent inside the tree means a move into itself. Since fold is inline, this return
        // leaves the whole function with null and drops any folders already moved in this call.
        if (parentId in tree) return null
        // A folder already in place is left untouched and not renamed.
        if (f.parentId == parentId && f.moduleId == module) return@fold out
        val taken = out.folders.filter { it.moduleId == module && it.parentId == parentId }.map { it.name }
        out.copy(
            folders = out.folders.map {
                when {
                    // Only the moved folder gets a new parent and possibly a new name; its
                    // descendants keep their parents and names and just follow it into the module.
                    it.id == id -> it.copy(parentId = parentId, moduleId = module, name = uniqueName(it.name, taken))
                    it.id in tree -> it.copy(moduleId = module)
                    else -> it
                }
            },
            units = out.units.map { if (it.folderId in tree) it.copy(moduleId = module) else it },
        )
    }
}

/** Adds a copy of unit [id] of [source]; a [top] copy gets a free name. */
private fun ProjectData.copyUnit(source: ProjectData, id: String, moduleId: String, folderId: String?, newId: String, top: Boolean): ProjectData {
    // A unit missing from source adds nothing.
    val unit = source.units.firstOrNull { it.id == id } ?: return this
    // The module comes from the target folder when it exists in the data being built, which
    // includes folders copied earlier in this paste.
    val module = folders.firstOrNull { it.id == folderId }?.moduleId ?: moduleId
    val taken = units.filter { it.moduleId == module && it.folderId == folderId }.map { it.name }
    // Only a top copy is renamed; copies inside a fresh folder keep their names because that
    // folder starts empty.
    val name = if (top) uniqueName(unit.name, taken) else unit.name
    return copy(units = units + unit.copy(id = newId, name = name, moduleId = module, folderId = folderId))
}

/** Adds a copy of folder [id] of [source] with everything in it, read from [source] so a copy into itself ends. */
private fun ProjectData.copyFolder(source: ProjectData, id: String, moduleId: String, parentId: String?, ids: IdMaker, top: Boolean): ProjectData {
    val f = source.folders.firstOrNull { it.id == id } ?: return this
    val module = folders.firstOrNull { it.id == parentId }?.moduleId ?: moduleId
    val taken = folders.filter { it.moduleId == module && it.parentId == parentId }.map { it.name }
    // The folder takes its id before its children do, so a parent always gets the lower number.
    val newId = ids.next("f")
    var out = copy(folders = folders + f.copy(id = newId, name = if (top) uniqueName(f.name, taken) else f.name, moduleId = module, parentId = parentId))
    // Units are copied before subfolders; both read source, so only entries that existed before
    // the paste are copied.
    for (unit in source.units.filter { it.folderId == id }) out = out.copyUnit(source, unit.id, module, newId, ids.next("u"), top = false)
    for (child in source.folders.filter { it.parentId == id }) out = out.copyFolder(source, child.id, module, newId, ids, top = false)
    return out
}

/** Scenarios land in [folderId] (and its module), else at the top of [moduleId] or of their own module. */
private fun ProjectData.moveScenarios(ids: List<String>, moduleId: String?, folderId: String?): ProjectData {
    // Same precedence as for units: the folder's module, then moduleId, then the scenario's own;
    // names and order stay.
    val folder = scenarioFolders.firstOrNull { it.id == folderId }
    return copy(scenarios = scenarios.map {
        if (it.id in ids) it.copy(moduleId = folder?.moduleId ?: moduleId ?: it.moduleId, folderId = folderId) else it
    })
}
