/*
 * Supports the project tree's search, selection, delete and rename actions, all reading state from
 * an ExportContext. Search goes through matchNames, which turns a query into sets of matching ids.
 * Selection helpers walk folder parent links to mark enclosing folders and modules in caller-owned
 * maps, using the string keys built here. The delete helpers only compose confirmation text from
 * usage lookups, while the invoke and rename functions dispatch to the handlers that c.callbacks()
 * returns at call time. Move destinations are built as a depth-first, path-labelled list of
 * folders.
 */
package app.assets

import ge.devtool.app.storage.AppNotifications

/**
 * Each set holds the ids whose name contains q after the name is lowercased; q is used as given.
 * An empty q keeps every id, so an empty search filters nothing.
 */
fun buildTreeModel(c: ExportContext, q: String): FlowFilter {
    return FlowFilter(
        q,
        matchNames(q, c.items(), { it.id }, { it.title }),
        matchNames(q, c.files(), { it.id }, { it.name }),
        matchNames(q, c.chains(), { it.id }, { it.name }))
}

// True when neither the folder nor any of its subfolders holds one of the given items.
fun isFolderClear(folder: FolderEntry, c: ExportContext, itemIds: Set<String>): Boolean {
    // Returns false as soon as a direct item matches, before any subfolder is visited. A folder
    // with no matching items and no subfolders counts as clear, because all() is true on an empty
    // list.
    if (c.itemsIn(folder.id).any { it.id in itemIds }) return false
    return c.subfolders(folder.id).all { isFolderClear(it, c, itemIds) }
}

/**
 * Flows mark plain folder ids and pipelines mark scenarioFolder-prefixed ids in folderKeys, while
 * chains mark no folders. For a flow in module m1, out gains "module:m1" and "module:m1:flows".
 */
fun addModuleKeys(c: ExportContext, event: ModuleEvent, out: MutableMap<String, Boolean>, folderKeys: MutableMap<String, Boolean>) {
    val (moduleId, kind) = when (event) {
        is ModuleEvent.FlowRef -> markModulePath(c, event.id, folderKeys) to "flows"
        is ModuleEvent.PipelineEvent -> markFolderPath(c, event.id, folderKeys) to "pipelines"
        is ModuleEvent.ChainEvent -> c.chain(event.id)
            ?.moduleId to "chains"
    }
    // A missing item or module id stops here, but any folder keys the walk has already written
    // stay in folderKeys.
    moduleId ?: return
    out[moduleKey(moduleId)] = true
    out["module:$moduleId:$kind"] = true
}

// Marks every scenario folder enclosing the pipeline and returns the pipeline's module id.
private fun markFolderPath(c: ExportContext, pipelineId: String, out: MutableMap<String, Boolean>): String? {
    val scenario = c.file(pipelineId) ?: return null

    // Scenario folders are looked up in folderItems(), not folders(). The walk ends at a folder
    // with no parentId or one whose parent is not found.
    var walk =
        scenario.folderId?.let { id -> c.folderItems().firstOrNull { it.id == id } }

    while (walk != null) {
        out[scenarioFolderKey(walk.id)] = true
        walk =
            walk.parentId?.let { id -> c.folderItems().firstOrNull { it.id == id } }
    }

    return scenario.moduleId
}

/**
 * The prefixes keep scenario-folder, module and package keys from colliding when they share one
 * map.
 */
fun scenarioFolderKey(folderId: String): String {
    return "scenarioFolder:$folderId"
}

fun moduleKey(moduleId: String): String {
    return "module:$moduleId"
}

fun packageKey(folderId: String): String {
    return "pkg:$folderId"
}

// Marks every folder enclosing the flow and returns the flow's module id.
private fun markModulePath(c: ExportContext, id: String, out: MutableMap<String, Boolean>): String? {
    val flow = c.item(id) ?: return null

    // Flow folders come from folders() and are marked by bare id, unlike the prefixed scenario
    // folder keys above.
    var walk = findFolder(c, flow.folderId)
    while (walk != null) {
        out[walk.id] = true
        walk = findFolder(c, walk.parentId)
    }

    return flow.moduleId
}

fun buildDeleteMessage(
    name: String,
    affected: List<UsageFinder.UsageEntry>,
): String {
    val text =
        buildString {
            append(name).append(" will be deleted.")

            if (affected.isNotEmpty()) {
                append("\n\nUsed in ").append(UsageFinder.describe(affected))

                // Steps are summed across all usage entries to choose the wording, so entries with
                // 1 and 2 steps give 3 and "Those steps".
                val steps = affected.sumOf { it.steps.size }

                append(
                    if (steps == 1) {
                        ". That step is removed too."
                    } else {
                        ". Those steps are removed too."
                    },
                )
            }

            append("\n\nYou can undo this with ⌘Z in the project tree.")
        }

    return text
}

fun buildDeleteConfirmation(c: ExportContext, node: ProjectNode, keepFolder: Boolean = false): String {
    // Scenario folders are checked first, so keepFolder has no effect on them.
    if (node is ProjectNode.ScenarioFolderNode) return buildFolderDeleteMessage(c, node)
    // The recursive call uses the default keepFolder = false, which builds the normal message that
    // the note is then appended to.
    if (keepFolder) return "${buildDeleteConfirmation(c, node)}\n\nIts assets/ folder stays on disk."

    val scope =
        when (node) {
            is ProjectNode.PackageNode -> " and everything inside it"
            is ProjectNode.ModuleNode -> " and everything inside it${describeContainedItems(c, node.id)}"
            else -> ""
        }
    // The node name is quoted and the scope follows it, for example "\"Core\" and everything
    // inside it, including 2 scenarios".
    return buildDeleteMessage("\"${node.name}\"$scope", findAffectedUsages(c, node))
}

private fun describeContainedItems(c: ExportContext, moduleId: String): String {
    // Scenarios and chains are counted by their moduleId across the whole context, not by folder.
    val scenariosCount = c.files().count { it.moduleId == moduleId }
    val chainsCount = c.chains().count { it.moduleId == moduleId }

    // With 2 scenarios and 1 chain this gives ", including 2 scenarios and 1 chain"; with neither
    // it gives an empty string.
    return buildList {
        if (scenariosCount > 0) add("$scenariosCount ${pluralize("scenario", scenariosCount)}")
        if (chainsCount > 0) add("$chainsCount ${pluralize("chain", chainsCount)}")
    }.takeIf { it.isNotEmpty() }
        ?.joinToString(" and ")
        ?.let { ", including $it" }
        .orEmpty()
}

fun buildBulkDeleteMessage(c: ExportContext, targets: Set<ItemRef>): String {
    val flowsCount = targets.count { it is ItemRef.FlowRef }
    val foldersCount = targets.count { it is ItemRef.PackageRef }

    // Scenario refs are reduced to a set of ids, and that set drives both the count shown and the
    // pipeline usage lookup.
    val scenariosStored = targets.filterIsInstance<ItemRef.ScenarioRef>().mapTo(HashSet()) { it.id }

    val parts = buildList {
        if (flowsCount > 0) add("$flowsCount ${pluralize("unit", flowsCount)}")

        if (foldersCount > 0) add("$foldersCount ${pluralize("folder", foldersCount)}")

        if (scenariosStored.isNotEmpty()) add("${scenariosStored.size} ${pluralize("scenario", scenariosStored.size)}")
    }

    val folderTail = if (foldersCount > 0) " (folders with everything inside them)" else ""
    // Flows count themselves and packages add every item in their folder subtree, so usages cover
    // everything those deletions remove. Scenario refs add nothing here because forPipelines
    // covers them below.
    val doomedScenarios =
        targets
            .flatMapTo(HashSet()) {
                when (it) {
                    is ItemRef.FlowRef -> setOf(it.id)
                    is ItemRef.PackageRef -> collectScenarioIdsInFolder(c, it.id)
                    is ItemRef.ScenarioRef -> emptySet()
                }
            }

    val steps =
        UsageFinder.forItems(doomedScenarios, c.files(), c.chains()) +
                UsageFinder.forPipelines(scenariosStored, c.chains())

    // The folder note always goes at the very end. For 2 flows and 1 folder the text is "2 units
    // and 1 folder (folders with everything inside them)".
    return buildDeleteMessage(parts.joinToString(" and ") + folderTail, steps)
}

fun invokeDeleteAction(c: ExportContext, node: ProjectNode) {
    // Each node kind goes to its own handler, and scenario folders use the folder handler group's
    // delete handler.
    when (node) {
        is ProjectNode.FlowNode ->
            c.callbacks().flowHandler()(node.id)

        is ProjectNode.PipelineNode ->
            c.callbacks().pipelineHandler()(node.id)

        is ProjectNode.ChainNode ->
            c.callbacks().chainHandler()(node.id)

        is ProjectNode.PackageNode ->
            c.callbacks().packageHandler()(node.id)

        is ProjectNode.ModuleNode ->
            c.callbacks().moduleHandler()(node.id)

        is ProjectNode.ScenarioFolderNode ->
            c.callbacks().folderHandlers().deleteHandler()(node.id)
    }
}

fun invokeBulkDeleteAction(c: ExportContext, targets: Set<ItemRef>) {
    // Handlers run one at a time in the set's iteration order, and scenario refs use the pipeline
    // handler.
    targets.forEach { target ->
        when (target) {
            is ItemRef.FlowRef ->
                c.callbacks().flowHandler()(target.id)

            is ItemRef.PackageRef ->
                c.callbacks().packageHandler()(target.id)

            is ItemRef.ScenarioRef ->
                c.callbacks().pipelineHandler()(target.id)
        }
    }
}

fun handleRenameResult(
    c: ExportContext,
    w: AssetLocator,
    n: String,
    p: ProjectSpec?,
    workspace: WorkspaceCallbacks?,
    focusTab: () -> ExportContext,
) {
    // Every kind passes w.name as its first argument except modules, which pass w.id.
    when (w) {
        is AssetLocator.FlowRename ->
            c.callbacks().flowRenameHandler()(w.name, n)

        is AssetLocator.PipelineRename ->
            c.callbacks().pipelineRenameHandler()(w.name, n)

        is AssetLocator.ChainRename ->
            c.callbacks().chainRenameHandler()(w.name, n)

        is AssetLocator.FolderRename ->
            c.callbacks().folderRenameHandler()(w.name, n)

        is AssetLocator.ModuleRename ->
            c.callbacks().moduleRenameHandler()(w.id, n)

        is AssetLocator.ScenarioFolderRename ->
            c.callbacks().folderHandlers().renameHandler()(w.name, n)

        is AssetLocator.ProjectRename -> {
            // The rename goes ahead only when the open project still has the old name. A null
            // result from rename means no error is shown.
            val renameError =
                if (p != null && p.name == w.name) {
                    p.rename(n)
                } else {
                    "The project is no longer open."
                }

            // An error notification appears only when there is a message, either from rename or
            // because the project is no longer open.
            renameError?.let {
                AppNotifications.showError(
                    "Couldn't rename the project",
                    it,
                )
            }
        }

        is AssetLocator.AssetDestination ->
            workspace?.let {
                // When workspace is null, an asset rename does nothing.
                renameFile(
                    focusTab,
                    it,
                    w,
                    n,
                )
            }
    }
}

fun resolveTreeItem(c: ExportContext, m: ModuleEvent?, folderId: String?): ProjectNode? {
    // A folder id takes precedence over the event. If that folder is not found, the event decides
    // instead.
    if (folderId != null) {
        val folder = findFolder(c, folderId)

        if (folder != null) return ProjectNode.PackageNode(folder.id, folder.name)
    }

    return when (m) {
        is ModuleEvent.FlowRef -> c.item(m.id)?.let { ProjectNode.FlowNode(it.id, it.title) }
        is ModuleEvent.PipelineEvent -> c.file(m.id)?.let { ProjectNode.PipelineNode(it.id, it.name) }
        is ModuleEvent.ChainEvent -> c.chain(m.id)?.let { ProjectNode.ChainNode(it.id, it.name) }
        null -> null
    }
}

fun resolveRenameTarget(c: ExportContext, m: ModuleEvent?, folderId: String?): AssetLocator? {
    // Mirrors resolveTreeItem, with the same folder-first precedence, but builds rename locators.
    if (folderId != null) {
        val folder = findFolder(c, folderId)

        if (folder != null) return AssetLocator.FolderRename(folder.id, folder.name)
    }

    return when (m) {
        is ModuleEvent.FlowRef -> c.item(m.id)?.let { AssetLocator.FlowRename(it.id, it.title) }
        is ModuleEvent.PipelineEvent -> c.file(m.id)?.let { AssetLocator.PipelineRename(it.id, it.name) }
        is ModuleEvent.ChainEvent -> c.chain(m.id)?.let { AssetLocator.ChainRename(it.id, it.name) }
        null -> null
    }
}

private fun findAffectedUsages(c: ExportContext, node: ProjectNode): List<UsageFinder.UsageEntry> {
    return when (node) {
        is ProjectNode.FlowNode ->
            UsageFinder.forItems(setOf(node.id), c.files(), c.chains())

        is ProjectNode.PackageNode ->
            UsageFinder.forItems(collectScenarioIdsInFolder(c, node.id), c.files(), c.chains())

        is ProjectNode.ModuleNode ->
            UsageFinder.forModule(node.id, c.items(), c.files(), c.chains())

        is ProjectNode.PipelineNode ->
            UsageFinder.forPipelines(setOf(node.id), c.chains())

        is ProjectNode.ChainNode ->
            UsageFinder.forChains(setOf(node.id), c.chains())

        is ProjectNode.ScenarioFolderNode ->
            emptyList()
    }
}

fun buildMoveDestinations(c: ExportContext, moduleId: String): List<PickerItem> {
    // If the module is not in nodes, its name is empty and the first label reads " · top level".
    // That entry's null id means the module's top level.
    val moduleName = c.nodes().firstOrNull { it.id == moduleId }?.label.orEmpty()

    return listOf(
        PickerItem(
            id = null,
            label = "$moduleName · top level",
            icon = "▦",
        ),
    ) + buildFolderEntries(c, moduleId, moduleName, null, "")
}

private fun buildFolderEntries(
    c: ExportContext,
    moduleId: String,
    moduleName: String,
    parentId: String?,
    pathPrefix: String,
): List<PickerItem> {
    val folders =
        if (parentId == null) {
            c.rootFolders(moduleId)
        } else {
            c.foldersOf(parentId)
        }

    // Entries come out in pre-order, each folder followed by its whole subtree. For module Core, a
    // nested folder gets a label like "Core / a / b".
    return folders.flatMap { folder ->
        listOf(
            PickerItem(
                id = folder.id,
                label = "$moduleName / $pathPrefix${folder.name}",
                icon = "▤",
            ),
        ) + buildFolderEntries(
            c,
            moduleId,
            moduleName,
            folder.id,
            "$pathPrefix${folder.name} / ",
        )
    }
}

private fun <T> matchNames(q: String, items: List<T>, id: (T) -> String, name: (T) -> String): Set<String> {
    if (q.isEmpty()) return items.map(id).toSet()
    return items.filter { name(it).lowercase().contains(q) }.map(id).toSet()
}

private fun findFolder(c: ExportContext, folderId: String?): FolderEntry? {
    folderId ?: return null
    return c.folders().firstOrNull { it.id == folderId }
}

private fun findFolderName(c: ExportContext, folderId: String): String? {
    return c.folderItems().firstOrNull { it.id == folderId }?.name
}

/**
 * Only exactly 1 is singular, so a count of 0 reads "0 scenarios".
 */
private fun pluralize(word: String, n: Int): String = if (n == 1) word else "${word}s"

/**
 * The prefix keeps flow, pipeline and chain ids apart in one key space.
 */
fun toTargetKey(m: ModuleEvent): String {
    return when (m) {
        is ModuleEvent.FlowRef -> "flow:${m.id}"
        is ModuleEvent.PipelineEvent -> "pipeline:${m.id}"
        is ModuleEvent.ChainEvent -> "chain:${m.id}"
    }
}

// Collects every folder on the path from each given item up through its parent folders.
fun expandWithDescendants(c: ExportContext, roots: Set<String>): Set<String> {
    // Despite its name, the function collects ancestor folders of the items whose ids are in
    // roots, in insertion order.
    if (roots.isEmpty()) return emptySet()
    val parent = c.folders().associate { it.id to it.parentId }
    val out = LinkedHashSet<String>()
    for (s in c.items()) {
        if (s.id !in roots) continue
        var cursor: String? = s.folderId
        // add() returns false for a folder that is already collected, and that folder's ancestors
        // are already in out, so the climb stops. It also stops when a parent is not found.
        while (cursor != null && out.add(cursor)) {
            cursor = parent[cursor]
        }
    }
    return out
}

fun buildFolderDeleteMessage(c: ExportContext, node: ProjectNode.ScenarioFolderNode): String {
    // The destination falls back to the module's Scenarios when the folder has no parent or the
    // parent's name is not found.
    val scenarios = c.countScenarios(node.id)
    val folderItem = c.folderItems().firstOrNull { it.id == node.id }
    val parentName  = folderItem?.parentId?.let { findFolderName(c, it) }
    val destination = parentName?.let { "\"$it\"" } ?: "the module's Scenarios"
    val tail = if (scenarios == 0) {
        "It has no scenarios."
    } else {
        "Its $scenarios ${pluralize("scenario", scenarios)} move up to $destination; none are deleted."
    }
    return "Folder \"${node.name}\" and the folders in it will be deleted. $tail"
}

// Ids of all items inside the folder or any folder nested below it.
private fun collectScenarioIdsInFolder(c: ExportContext, folderId: String): Set<String> {
    val allFolders = c.folders()
    // Folders are grouped by parentId so each child list is found once instead of by scanning all
    // folders.
    val childrenByParent =
        allFolders.groupBy { it.parentId }
            .mapValues { (_, children) -> children.map { it.id } }

    val subtree = HashSet<String>()
    val queue = ArrayDeque(listOf(folderId))

    while (queue.isNotEmpty()) {
        // removeLast makes the queue act as a stack. The set check visits each folder once, and
        // the starting id is included even when it is not in folders().
        val f = queue.removeLast()
        if (subtree.add(f)) queue.addAll(childrenByParent[f] ?: emptyList())
    }
    return c.items().filter { it.folderId in subtree }.mapTo(HashSet()) { it.id }
}
