/*
 * Renders one module's assets section in a browser panel: a header row on a drag-highlight
 * backdrop, the file tree, a context menu, an inline item row, and dialogs for creating folders
 * and confirming deletes. renderPanel owns three remembered states: the pending delete target, the
 * selected file and the pending new-folder label. The AssetBrowserActions lambdas and the menu
 * entries write these states, and the same composition reads them back to decide which row or
 * dialog to show. Expansion flags live in handler.store, keyed by moduleAssetsKey and assetDirKey,
 * so they persist outside this composition.
 */
package app.assets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons

object FileBrowserScreen {
    @Composable
    fun renderPanel(handler: ShortcutHandler, entry: BrowserEntry) {
        // Nothing is drawn when the handler has no workspace or the workspace has no module for
        // entry.key. A section whose flag was never stored counts as expanded.
        val callbacks = handler.workspace ?: return
        val folder = callbacks.modules[entry.key] ?: return
        val assetsKey = moduleAssetsKey(entry.key)
        val expanded = handler.store.flags[assetsKey] ?: true
        // Each of these states is null while its row or dialog is hidden. A non-null value both
        // shows that UI and carries the file, folder name or target it acts on.
        val deleteTarget = remember { mutableStateOf<DeleteTarget?>(null) }
        val selection = remember { mutableStateOf<AssetFile?>(null) }
        val renameTarget = remember { mutableStateOf<TextLabel?>(null) }
        val actions = AssetBrowserActions(
            onOpenAsset = { file -> openAsset(callbacks, selection, file) },
            onDeleteAsset = { file -> askToDeleteFile(deleteTarget, file) },
            onNewFolder = { name -> startRename(renameTarget, name) },
            onDeleteFolder = { name -> askToDeleteFolder(deleteTarget, name) },
            onDeleteAll = { askToDeleteAll(deleteTarget) },
        )
        ExpandablePanel(
            menuBuilder = { buildMenuItemsFor(handler, callbacks, entry, folder, actions) },
        ) { visible ->
            renderAssetsGroup(handler, entry, folder, assetsKey, expanded, callbacks, visible)
        }
        // While filtering, a file stays when its lowercased path contains filterText(). For
        // example, "Img/Logo.png" is checked as "img/logo.png", which matches "logo".
        val list = if (handler.focus.isFiltering) {
            folder.files.filter { it.path.lowercase().contains(handler.focus.filterText()) }
        } else {
            folder.files
        }
        // A collapsed section skips the file tree entirely, but SyncFolderFilter below still runs
        // for every composition.
        if (expanded) {
            RenderFolder(handler, AssetSession(callbacks, entry.key, folder, actions), list, null, 2)
        }
        SyncFolderFilter(handler, entry.key, folder.folders)
        val selected = readSelection(selection)
        if (selected != null) {
            renderItemRow(folder, selected) { clearSelection(selection) }
        }
        val rename = readRename(renameTarget)
        if (rename != null) {
            // A label "sprites" gives the prefix "sprites/" and the title moduleDir +
            // "/assets/sprites/". A null label, which is what the menu's New folder sends, gives
            // moduleDir + "/assets/".
            val prefix = rename.label?.let { "$it/" } ?: ""
            val initialPath = folder.moduleDir + "/assets/" + prefix
            // Each typed name goes through resolveRenamePath as the dialog's format. Confirming
            // hands the raw name to commitRename, which trims it.
            InputDialog(
                title = initialPath,
                onConfirm = { name -> commitRename(callbacks, entry, rename, handler, assetsKey, renameTarget, name) },
                onDismiss = { cancelRename(renameTarget) },
                format = { name -> resolveRenamePath(folder, rename, name) },
            )
        }
        val target = readDialogState(deleteTarget)
        if (target != null) {
            // On confirm, only the AllAssets target also collapses this module's asset-folder
            // flags. File and folder targets leave the store flags unchanged.
            DeleteConfirmation(
                target = target,
                assets = folder,
                callbacks = callbacks,
                onConfirm = { runIfDismissed(target) { registerPrefixFilter(handler, entry) } },
                onDismiss = { clearDialog(deleteTarget) },
            )
        }
    }

    @Composable
    private fun renderItemRow(folder: ModuleAssetsFolder, file: AssetFile, onClick: () -> Unit) {
        // The list is rebuilt only when folder changes. It keeps the ItemFilter-accepted files in
        // folder order, each paired with the module's assets directory.
        val items = remember(folder) {
            folder.files
                .filter { ItemFilter.accepts(it.path) }
                .map { AssetItem(it.path, folder.moduleDir + "/assets", it.file) }
        }
        ItemFilter.ItemList(
            items = items,
            selectedName = file.file,
            onItemClicked = onClick,
        )
    }

    /**
     * The menu entries come in this order: Add files (primary), New folder, paste, open folder,
     * then delete-all, with dividers between the groups. New folder and delete-all only set state
     * through actions, so their dialogs appear on the next recomposition of renderPanel.
     */
    fun buildMenuItems(
        handler: ShortcutHandler,
        callbacks: WorkspaceCallbacks,
        moduleKey: String,
        folder: ModuleAssetsFolder,
        actions: AssetBrowserActions,
    ): List<MenuEntry> = listOf(
        MenuEntry.MenuAction("Add files…", ConductorIcons.plus,
            primary = true,
            onClick = { addFiles(callbacks, moduleKey) }),
        MenuEntry.MenuAction("New folder…", ConductorIcons.folder,
            onClick = { onNewFolder(actions) }),
        MenuEntry.DividerMenuItem,
        ClipboardActions.pasteMenuItem(
            project = handler,
            target = PasteTarget.Assets(moduleKey),
            shortcuts = isRouteAt(handler, moduleAssetsKey(moduleKey)),
        ),
        MenuEntry.DividerMenuItem,
        MenuEntry.MenuAction(LabelResources.openFolder, ConductorIcons.folder,
            onClick = { revealAssetsFolder(callbacks, folder) }),
        MenuEntry.DividerMenuItem,
        deleteItem(shortcut = null, onDelete = actions.onDeleteAll),
    )

    @Composable
    private fun renderBackdrop(handler: ShortcutHandler, moduleKey: String, content: @Composable () -> Unit) {
        // The backdrop records its bounds in the store's drag state under the key
        // "assets:<moduleKey>", with moduleKey attached and no folder.
        val focusState = handler.store.dragState
        val focusKey = "assets:$moduleKey"
        val modifier = Modifier.trackItemBounds(focusState, focusKey, moduleKey, null)
        // The section is tinted indigo at 0.18 alpha only while the drag state's activeKey equals
        // this section's key; otherwise the background is transparent.
        val bg = if (focusState.activeKey == focusKey) ConductorChromeTokens.indigo.copy(alpha = 0.18f) else Color.Transparent
        Box(modifier = modifier.background(bg), contentAlignment = Alignment.TopStart) {
            content()
        }
    }

    // ── delegate helpers ──

    private fun readDialogState(state: MutableState<DeleteTarget?>): DeleteTarget? = state.value
    private fun writeDialogState(state: MutableState<DeleteTarget?>, value: DeleteTarget?) { state.value = value }
    private fun readSelection(state: MutableState<AssetFile?>): AssetFile? = state.value
    private fun writeSelection(state: MutableState<AssetFile?>, value: AssetFile?) { state.value = value }
    private fun readRename(state: MutableState<TextLabel?>): TextLabel? = state.value
    private fun writeRename(state: MutableState<TextLabel?>, value: TextLabel?) { state.value = value }

    private fun openAsset(callbacks: WorkspaceCallbacks, state: MutableState<AssetFile?>, file: AssetFile) {
        // Files that ItemFilter accepts open the inline item row. Any other file is passed
        // straight to callbacks.openFile.
        if (ItemFilter.accepts(file.path)) writeSelection(state, file) else callbacks.openFile(file.file)
    }

    private fun askToDeleteFile(state: MutableState<DeleteTarget?>, file: AssetFile) {
        writeDialogState(state, DeleteTarget.FileTarget(file))
    }

    private fun startRename(state: MutableState<TextLabel?>, folderName: String?) {
        writeRename(state, TextLabel(folderName))
    }

    private fun askToDeleteFolder(state: MutableState<DeleteTarget?>, folderName: String) {
        writeDialogState(state, DeleteTarget.FolderTarget(folderName))
    }

    /** The menu's delete entry asks to delete all assets. */
    private fun askToDeleteAll(state: MutableState<DeleteTarget?>) {
        writeDialogState(state, DeleteTarget.AllAssets)
    }

    private fun buildMenuItemsFor(handler: ShortcutHandler, callbacks: WorkspaceCallbacks, entry: BrowserEntry, folder: ModuleAssetsFolder, actions: AssetBrowserActions): List<MenuEntry> {
        return buildMenuItems(handler, callbacks, entry.key, folder, actions)
    }

    private fun setPreference(handler: ShortcutHandler, key: String, value: Boolean) {
        handler.store.setFlag(key, value)
    }

    private fun onAddFiles(callbacks: WorkspaceCallbacks, entry: BrowserEntry) {
        callbacks.addFiles(entry.key, null)
    }

    @Composable
    private fun renderAssetsSection(folder: ModuleAssetsFolder, assetsKey: String, expanded: Boolean, handler: ShortcutHandler, callbacks: WorkspaceCallbacks, entry: BrowserEntry) {
        // The header's count is the full folder.files size, not the filtered list, so it does not
        // change while filtering.
        val assetsPath = folder.moduleDir + "/assets/"
        val size = folder.files.size
        HeaderRow(
            nodeKey = assetsKey,
            label = "Assets",
            diskPath = assetsPath,
            count = size,
            expanded = expanded,
            onToggle = { setPreference(handler, assetsKey, expanded) },
            onAction = { onAddFiles(callbacks, entry) },
            depth = 1,
            iconOverride = { DefaultIcon.INSTANCE.defaultLambda(currentComposer, 0) },
            kind = EntityKind.Assets,
        )
    }

    @Composable
    private fun renderAssetsGroup(handler: ShortcutHandler, entry: BrowserEntry, folder: ModuleAssetsFolder, assetsKey: String, expanded: Boolean, callbacks: WorkspaceCallbacks, visible: Boolean) {
        renderBackdrop(handler, entry.key) {
            renderAssetsSection(folder, assetsKey, expanded, handler, callbacks, entry)
        }
    }

    /**
     * Called from the InputDialog's onConfirm with the text as typed; rename.label is the parent
     * folder or null for the assets root.
     */
    private fun commitRename(callbacks: WorkspaceCallbacks, entry: BrowserEntry, rename: TextLabel, handler: ShortcutHandler, assetsKey: String, state: MutableState<TextLabel?>, name: String) {
        // Rename state is cleared first, so the dialog is not shown again on the next
        // recomposition even if createFolder recomposes. The entered name is trimmed first.
        writeRename(state, null)
        callbacks.createFolder(entry.key, rename.label, name.trim())
        // The parent folder is expanded only when a label existed, and the assets section is
        // always opened, so the new folder shows.
        rename.label?.let { handler.store.markSelectionFlag(assetDirKey(entry.key, it)) }
        handler.store.enableVisibilityFlag(assetsKey)
    }

    private fun clearSelection(state: MutableState<AssetFile?>) { writeSelection(state, null) }
    private fun cancelRename(state: MutableState<TextLabel?>) { writeRename(state, null) }
    private fun clearDialog(state: MutableState<DeleteTarget?>) { writeDialogState(state, null) }
    /**
     * The result of checkFolderName for the typed name under the pending label is passed through
     * unchanged.
     */
    private fun resolveRenamePath(folder: ModuleAssetsFolder, rename: TextLabel, name: String): String? {
        return checkFolderName(folder, rename.label, name)
    }

    /**
     * A key matches when it starts with the key assetDirKey builds for this module with an empty
     * folder name.
     */
    private fun matchesPrefix(entry: BrowserEntry, key: String): Boolean = key.startsWith(assetDirKey(entry.key, ""))
    /**
     * Every store flag whose key passes matchesPrefix for this module is collapsed in a single
     * collapseWhere call.
     */
    private fun registerPrefixFilter(handler: ShortcutHandler, entry: BrowserEntry) {
        handler.store.collapseWhere { matchesPrefix(entry, it) }
    }

    /**
     * The action runs only when target equals DeleteTarget.AllAssets; FileTarget, FolderTarget and
     * null do nothing.
     */
    private fun runIfDismissed(target: DeleteTarget?, action: () -> Unit) {
        if (target == DeleteTarget.AllAssets) action()
    }
    private fun addFiles(callbacks: WorkspaceCallbacks, moduleKey: String) = callbacks.addFiles(moduleKey, null)
    /**
     * A null folder name opens the new-folder dialog at the assets root, and commitRename then
     * expands no parent folder.
     */
    private fun onNewFolder(actions: AssetBrowserActions) = actions.onNewFolder(null)
    private fun revealAssetsFolder(callbacks: WorkspaceCallbacks, folder: ModuleAssetsFolder) = callbacks.revealInFolder(folder.folder)
}
