/*
 * Renders a module's asset tree in Compose and builds its right-click menus. RenderFolder draws
 * one level: first the subfolders whose parent is parentPath, recursing into each open one, then
 * the files directly under that parent, each list sorted case-insensitively. Each row is wrapped
 * in a DropdownMenu whose entries come from folderMenu or itemMenu. File rows are also drag
 * sources that move the asset into the drop zone's folder and expand that folder. Expand flags
 * live in state.tree under assetDirKey keys, and SyncFolderFilter removes flags for folders that
 * no longer exist.
 */
package app.assets

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.copyToClipboard

@Composable
fun RenderFolder(
    state: ShortcutHandler,
    session: AssetSession,
    items: List<AssetFile>,
    parentPath: String?,
    depth: Int,
) {
    val workspace = session.workspace
    val assetsPath = session.assetsPath
    val moduleFolder = session.moduleFolder
    val actions = session.actions
    // An active filter forces every shown folder open and hides folders with no matching file,
    // without reading the stored expand flags.
    val filtering = state.filter.isActive

    // Sub-folders of this parent.
    val subDirs = moduleFolder.folders
        .filter { parentDir(it) == parentPath }
        .sortedBy { it.lowercase() }
    for (dir in subDirs) {
        // While filtering, skip folders that have no file beneath them.
        if (filtering && items.none { it.path.startsWith("$dir/") }) continue
        val folderKey = assetDirKey(assetsPath, dir)
        // The value of open is also passed to toggleExpanded, so the toggle sees the state the row
        // is drawn with.
        val open = filtering || state.tree.expanded[folderKey] == true
        DropdownMenu(
            menu = {
                folderMenu(state, workspace, assetsPath, moduleFolder, dir, actions)
            },
        ) { menuOpen ->
            val name = dir.substringAfterLast('/')
            val look = TreeRowLook(
                contextMenuOpen = menuOpen,
                dropTarget = state.tree.dragState.activeKey == folderKey,
            )
            val dropModifier = Modifier.trackItemBounds(state.tree.dragState, folderKey, assetsPath, dir)
            StatusRow(
                depth = depth,
                icon = {
                    Icon(
                        ConductorIcons.folder,
                        size = 12.dp,
                        tint = ConductorChromeTokens.textDim,
                    )
                },
                name = name,
                look = look,
                expanded = open,
                selectId = folderKey,
                onToggleExpand = { state.tree.toggleExpanded(folderKey, open) },
                modifier = dropModifier,
                onHoverChange = {},
            )
        }
        // The full items list goes down on each recursion. Each level keeps only the entries whose
        // parentDir equals its own parentPath, with depth one deeper for indentation.
        if (open) RenderFolder(state, session, items, dir, depth + 1)
    }

    // Files living directly in this parent.
    val files = items
        .filter { parentDir(it.path) == parentPath }
        .sortedBy { it.path.lowercase() }
    // Files are listed after all subfolders of the same parent.
    for (item in files) {
        // onConfirm opens the asset and onDismiss deletes it. Both the row's select and activate
        // handlers and the item menu's Open and Delete entries use these two callbacks.
        RenderItem(
            state,
            workspace,
            assetsPath,
            moduleFolder,
            item,
            depth,
            DialogCallbacks(
                onConfirm = { actions.onOpenAsset(item) },
                onDismiss = { actions.onDeleteAsset(item) },
            ),
        )
    }
}

@Composable
private fun RenderItem(
    state: ShortcutHandler,
    workspace: WorkspaceCallbacks,
    assetsPath: String,
    moduleFolder: ModuleAssetsFolder,
    file: AssetFile,
    depth: Int,
    dialogs: DialogCallbacks,
) {
    val itemKey = assetKey(assetsPath, file.path)
    val dragState = state.tree.dragState
    // rememberUpdatedState lets the drop lambda read state.info as of the drop, not as of the
    // composition that created the lambda.
    val latestInfo by rememberUpdatedState(state.info)
    // The drag payload is only this file's path, and the drop handler moves that one path.
    val dragModifier = Modifier.dragSelect(
        dragState,
        itemKey,
        assetsPath,
        { listOf(file.path) },
        { _, zone ->
            moveAsset({ latestInfo }, workspace, assetsPath, file.path, zone.folderId)
            // moveAsset runs even when folderId is null. Only a non-null folder gets expanded so
            // the moved file stays visible.
            zone.folderId?.let {
                val movedKey = assetDirKey(assetsPath, it)
                state.tree.expand(movedKey)
            }
        },
    )
    Box {
        DropdownMenu(
            menu = {
                itemMenu(state, workspace, assetsPath, moduleFolder, file, dialogs)
            },
        ) { menuOpen ->
            val name = file.path.substringAfterLast('/')
            // A null page list counts as empty. The row is marked multi-selected while its path is
            // among the dragged pages.
            val dragged = (dragState.pages ?: emptyList()).contains(file.path)
            StatusRow(
                depth = depth,
                icon = {
                    Icon(
                        ConductorIcons.fileIcon(file.path),
                        size = 12.dp,
                        tint = ConductorChromeTokens.textDim,
                    )
                },
                name = name,
                look = TreeRowLook(multiSelected = dragged, contextMenuOpen = menuOpen),
                selectId = itemKey,
                onSelect = dialogs.onConfirm,
                modifier = dragModifier,
                onActivate = dialogs.onConfirm,
                onHoverChange = {},
            )
        }
        // The popup label is the bare file name, the same text the row shows.
        showDragPopup(
            dragState,
            itemKey,
            ConductorIcons.fileIcon(file.path),
        ) { file.path.substringAfterLast('/') }
    }
}

@Composable
fun SyncFolderFilter(
    state: ShortcutHandler,
    assetsPath: String,
    folders: List<String>,
) {
    // Drops expand flags of this module's folders that no longer exist in the
    // data, so a live subtree keeps its flag. Runs whenever the folder list changes.
    LaunchedEffect(folders) {
        // The key built for the empty folder name serves as a prefix that all of this module's
        // folder keys are assumed to share.
        val prefix = assetDirKey(assetsPath, "")
        // The live keys go into a HashSet so each membership test in collapseWhere is a set
        // lookup.
        val live = folders.mapTo(HashSet()) { assetDirKey(assetsPath, it) }
        // Only keys under this module's prefix are considered, so other modules' expand flags are
        // left alone.
        state.tree.collapseWhere { it.startsWith(prefix) && it !in live }
    }
}

/**
 * name is the folder's path relative to the assets root. It is used as the parent for new folders
 * and added files, the paste target, and the path resolved for reveal.
 */
fun folderMenu(
    state: ShortcutHandler,
    workspace: WorkspaceCallbacks,
    assetsPath: String,
    moduleFolder: ModuleAssetsFolder,
    name: String,
    actions: AssetBrowserActions,
): List<MenuEntry> = listOf(
    MenuEntry.MenuAction("New folder\u2026", ConductorIcons.folder, onClick = { actions.onNewFolder(name) }),
    MenuEntry.MenuAction("Add files\u2026", ConductorIcons.plus, onClick = { workspace.addFiles(assetsPath, name) }),
    MenuEntry.DividerMenuItem,
    ClipboardActions.pasteMenuItem(state, PasteTarget.Assets(assetsPath, name), isRouteAt(state, assetDirKey(assetsPath, name))),
    MenuEntry.DividerMenuItem,
    MenuEntry.MenuAction(revealInFolderLabel(), ConductorIcons.folder, onClick = { workspace.revealInFolder(moduleFolder.folder.resolve(name)) }),
    MenuEntry.DividerMenuItem,
    deleteItem(shortcut = null, onDelete = { actions.onDeleteFolder(name) }),
)

/**
 * The two copy-path entries differ only in prefix: "assets/<path>" versus the module directory
 * followed by "/assets/<path>".
 */
fun itemMenu(
    state: ShortcutHandler,
    workspace: WorkspaceCallbacks,
    assetsPath: String,
    moduleFolder: ModuleAssetsFolder,
    file: AssetFile,
    dialogs: DialogCallbacks,
): List<MenuEntry> {
    // isRoute is handed to valueIfTrue to pick the shortcut labels shown on Rename and Copy.
    val isRoute = isRouteAt(state, assetKey(assetsPath, file.path))
    return listOf(
        MenuEntry.MenuAction("Open", ConductorIcons.openTab, onClick = dialogs.onConfirm),
        MenuEntry.DividerMenuItem,
        renameItem(shortcut = valueIfTrue(isRoute, ShortcutLabels.shiftF6Label), onRename = { state.store.setRenameTarget(AssetLocator.AssetDestination(assetsPath, file.path)) }),
        MenuEntry.MenuAction(
            "Copy", ConductorIcons.copy,
            shortcut = valueIfTrue(isRoute, ShortcutLabels.copyLabel),
            onClick = { workspace.copyAsset(assetsPath, file) },
        ),
        MenuEntry.MenuAction("Copy path", ConductorIcons.copy, onClick = { copyToClipboard("assets/${file.path}") }),
        MenuEntry.MenuAction("Copy project path", ConductorIcons.copy, onClick = { copyToClipboard("${moduleFolder.moduleDir}/assets/${file.path}") }),
        MenuEntry.MenuAction(revealInFolderLabel(), ConductorIcons.folder, onClick = { workspace.revealInFolder(file.file) }),
        MenuEntry.DividerMenuItem,
        deleteItem(shortcut = null, onDelete = dialogs.onDismiss),
    )
}
