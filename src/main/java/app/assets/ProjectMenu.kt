/*
 * Wraps a content tree under a collapsible project-root row that has a context menu. The row's
 * action toggles root visibility in handler.store, and while visible the content is composed one
 * nesting level deeper. Menu items come from buildMenuItems: new module and rename go through
 * handler and its store, reveal calls root.reveal, and export failures land in setExportError.
 */
package app.assets

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ge.devtool.app.ui.chrome.ConductorIcons

/**
 * Indent level for nested rows; outside any provider it is 0, and ProjectMenu adds one for its
 * children.
 */
public val nestingDepth: ProvidableCompositionLocal<Int> = compositionLocalOf { defaultDepth() }

private fun defaultDepth(): Int = 0

@Composable
fun ProjectMenu(
    handler: ShortcutHandler,
    root: ProjectSpec?,
    content: @Composable () -> Unit,
) {
    // Without a project there is no root row or menu, so content renders at the depth inherited
    // from above.
    if (root == null) {
        content()
        return
    }

    // Read on each composition; the root row's action flips it through toggleProjectRoot.
    val expanded = handler.store.isProjectRootVisible()

    // The item-supplying lambda is remembered, so the same instance is reused across
    // recompositions until handler or root changes.
    DropdownMenu(
        remember(handler, root) { { loadMenuItems(handler, root) } },
    ) { menuOpen ->
        // Row for the project root itself.
        val path = root.path
        val look = TreeRowLook(contextMenuOpen = menuOpen)

        val onAction = remember(handler) { { toggleProjectRoot(handler) } }
        val onDismiss = remember { { value: Boolean -> ignoreBoolean(value) } }

        StatusRow(
            0,
            { Image(ConductorIcons.folder, contentDescription = null) },
            path,
            null,
            null,
            look,
            expanded,
            "project:root",
            null,
            onAction,
            Modifier,
            null,
            onDismiss,
        )
    }

    // When collapsed, content is not composed at all, so any state it remembers is dropped rather
    // than merely hidden.
    if (expanded) {
        // Children are drawn one level deeper than the root.
        CompositionLocalProvider(nestingDepth provides (nestingDepth.current + 1)) {
            content()
        }
    }
}

/**
 * listOfNotNull drops the folder entry when root.reveal is null.
 */
fun buildMenuItems(handler: ShortcutHandler, root: ProjectSpec): List<MenuEntry> = listOfNotNull(
    MenuEntry.MenuAction(
        "New module",
        ConductorIcons.module,
        primary = true,
    ) { requestNewModule(handler) },
    MenuEntry.DividerMenuItem,
    renameItem(null) { selectProjectRoot(handler, root) },
    MenuEntry.DividerMenuItem,
    root.reveal?.let { MenuEntry.MenuAction(revealInFolderLabel(), ConductorIcons.folder, onClick = it) },
    MenuEntry.MenuAction("Export project…", ConductorIcons.export) { requestExport(root, handler) },
)

private fun loadMenuItems(handler: ShortcutHandler, root: ProjectSpec): List<MenuEntry> = buildMenuItems(handler, root)

private fun toggleProjectRoot(handler: ShortcutHandler) {
    handler.store.toggleProjectRoot()
}

private fun ignoreBoolean(value: Boolean) {
    // The root row ignores this callback.
}

private fun showExportError(handler: ShortcutHandler, error: String) {
    handler.store.setExportError(error)
}

private fun requestExport(root: ProjectSpec, handler: ShortcutHandler) {
    // The error text passed back by export is handed to store.setExportError (the "Export failed" notice).
    root.export { showExportError(handler, it) }
}

private fun requestNewModule(handler: ShortcutHandler) {
    handler.requestNewModule()
}

/**
 * Nothing is renamed here; this only records the root's name and path as the store's rename
 * target.
 */
private fun selectProjectRoot(handler: ShortcutHandler, root: ProjectSpec) {
    handler.store.setRenameTarget(AssetLocator.ProjectRename(root.name, root.path))
}
