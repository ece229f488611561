package app.assets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ge.devtool.app.ui.chrome.StatusTone

/**
 * Folder rows of a collection: nested folder rows, the matching pipelines
 * inside them, and the folder context menu.
 */
@Composable
fun ShortcutHandler.FolderItems(collection: CollectionItem) {
    // Root folders render before root pipelines, both at depth 2. Folders filter themselves during
    // search, and pipelines are filtered here.
    repository.rootFolders(collection.id).forEach { folder -> RenderFolderNode(folder, collection.id, depth = 2) }
    repository.rootPipelines(collection.id).filter { search.matchingIds.contains(it.id) }.forEach { pipeline ->
        RenderPipeline(pipeline, collection.id, depth = 2)
    }
}

/**
 * Render a folder at [depth] under [parentCollectionId]. Sub-folders recurse,
 * pipelines render one level deeper. While searching, only folders with
 * matching descendants are shown, and those are shown expanded.
 */
@Composable
private fun ShortcutHandler.RenderFolderNode(
    folder: FolderItem, parentCollectionId: String, depth: Int,
) {
    val repo = repository
    // Matching pipelines from the whole subtree, not just direct children. The list decides both
    // whether the folder is hidden during search and whether a collapsed row shows the running
    // tone.
    val visibleItems = collectItems(folder.id)
    // During search, hide folders that contain nothing matching
    if (search.isActive && visibleItems.isEmpty()) return
    val folderKey = scenarioFolderKey(folder.id)
    // Search forces the folder open, so toggling it has no visible effect until search ends.
    val expanded = controller.expanded[folderKey] == true || search.isActive

    ContextMenuArea({ buildFolderActions(folder, parentCollectionId) }) { menuOpen ->
        val name = folder.name
        val count = repo.childCount(folder.id).toString()
        // A collapsed folder is flagged when one of its pipelines is running
        val tone = if (!expanded && visibleItems.any { keys.contains(it.id) }) StatusTone.Active else null
        // The row counts as focused only when the focus route equals this folder's key.
        val rowState = RowState(contextMenuOpen = menuOpen, dropTarget = controller.scenarioDrag.activeKey == folderKey)
        val modifier = Modifier.trackItemBounds(controller.scenarioDrag, folderKey, parentCollectionId, folder.id)
        FolderRow(
            depth,
            asComposable(FolderIndigoIcon.INSTANCE.folderIndigoLambda),
            name,
            count,
            tone,
            rowState,
            expanded,
            folderKey,
            onToggle = { controller.toggleSelectionFlag(folderKey) },
            modifier = modifier,
            onHoverChange = { },
        )
    }
    // Children are emitted after the ContextMenuArea, so they sit below the row and outside its
    // menu target.
    if (!expanded) return
    // Sub-folders first, then pipelines at the next depth
    repo.childFolders(folder.id).forEach { sub -> RenderFolderNode(sub, parentCollectionId, depth + 1) }
    repo.childPipelines(folder.id).filter { search.matchingIds.contains(it.id) }.forEach { pipeline ->
        RenderPipeline(pipeline, parentCollectionId, depth = depth + 1)
    }
}

/**
 * Walk the folder subtree under [seedFolderId] and return every
 * matching pipeline, sub-folders included.
 */
private fun ShortcutHandler.collectItems(seedFolderId: String): List<FileItem> {
    val repo = repository
    val result = mutableListOf<FileItem>()
    result += repo.childPipelines(seedFolderId).filter { search.matchingIds.contains(it.id) }
    // Recursion follows folder nesting. Direct pipelines come before those of sub-folders. An
    // empty subtree gives an empty list.
    repo.childFolders(seedFolderId).forEach { result += collectItems(it.id) }
    return result
}

/**
 * Context menu entries of a folder row: folder menu, copy, rename and delete.
 * Shortcut hints are shown only while the folder is the open route.
 */
fun ShortcutHandler.buildFolderActions(folder: FolderItem, parentCollectionId: String): List<ContextMenuItem> {
    // The route is checked once, when the menu is built, so the hints reflect the route at that
    // moment.
    val isOpen = isRouteAt(scenarioFolderKey(folder.id))
    return listOf(
        newScenarioMenu(this, parentCollectionId, folder.id),
        ContextMenuItem.Divider,
        ClipboardActions.pasteMenuItem(this, PasteTarget.Scenarios(parentCollectionId, folder.id), isOpen),
        ContextMenuItem.Divider,
        renameItem(valueIfTrue(isOpen, ShortcutLabels.shiftF6Label)) {
            controller.setRenameTarget(AssetLocator.ScenarioFolderRename(folder.id, folder.name))
        },
        ContextMenuItem.Divider,
        deleteItem(shortcut = valueIfTrue(isOpen, ShortcutLabels.deleteLabel)) {
            controller.setDeleteNode(ProjectNode.ScenarioFolderNode(folder.id, folder.name))
        },
    )
}

/**
 * Build a "Move to folder…" action that moves all [ids] to
 * [targetCollectionId] in one step. The F6 hint is only shown when
 * [withShortcutHint] is set and no more than one item is moved.
 */
fun ShortcutHandler.moveToFolderAction(
    ids: List<String>,
    targetCollectionId: String,
    withShortcutHint: Boolean = false,
): MenuEntry.MenuAction = moveItem(
    label = if (ids.size > 1) "Move ${ids.size} to folder…" else "Move to folder…",
    shortcut = "F6".takeIf { withShortcutHint && ids.size <= 1 },
    onMove = { controller.setPickerAction(FlowAction.MoveScenariosToFolder(ids, targetCollectionId)) },
)

@Composable
private fun ShortcutHandler.RenderPipeline(pipeline: FileItem, moduleId: String, depth: Int) =
    renderPipeline(this, pipeline, moduleId, depth)

// This file reads the model, the tree state and the search filter under these names.
private val ShortcutHandler.repository: ExportContext get() = scope
private val ShortcutHandler.controller: ProjectTreeState get() = store
private val ShortcutHandler.search: FlowFilter get() = focus
