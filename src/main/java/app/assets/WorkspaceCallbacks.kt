package app.assets

import java.io.File

/**
 * Every getter below forwards to a member of handlers, so it reflects whatever that AssetActions
 * instance currently returns.
 */
class WorkspaceCallbacks(
    val modules: Map<String, ModuleAssetsFolder>,
    val onMessage: (String) -> Unit,
    val isReadyCheck: () -> Boolean,
    val onOpen: (String, String) -> Unit,
    val onRename: (String, String) -> Unit,
    val onMove: (String, String, String) -> Unit,
    val handlers: AssetActions,
) {
    val onSave: (File) -> Unit get() = handlers.onOpen
    val onImport: (String, AssetFile) -> Unit get() = handlers.onRename
    val onExport: (String, File, String, () -> Unit) -> Unit get() = handlers.onExport
    val onPick: (File, String, () -> Unit) -> Unit get() = handlers.onMove
    val onDelete: (File) -> Unit get() = handlers.onReveal
    val onCleanup: (File) -> Unit get() = handlers.onDelete
    /**
     * Read from handlers on each access, never cached here.
     */
    val isEnabled: Boolean get() = handlers.enabled
}
