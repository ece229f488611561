package app.assets

/**
 * Callbacks that [ShortcutHandler] forwards tree actions to.
 */
class ShortcutCallbacks(
    val onNavigate: (ModuleEvent) -> Unit,
    val onRename: (targetId: String, targetType: String) -> Unit,
    val onSelect: (String) -> Unit,
    val canCopy: (targetId: String) -> Boolean,
    val canPaste: (projectId: String) -> Boolean,
    val onDelete: (targetId: String) -> Unit,
    val onRefresh: (appId: String) -> Unit,
)
