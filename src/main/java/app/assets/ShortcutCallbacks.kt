package app.assets

/**
 * Callbacks that [ShortcutHandler] forwards tree actions to.
 */
class ShortcutCallbacks(
    val onSelect: (ModuleEvent) -> Unit,
    val onAction: (folderId: String?, moduleId: String) -> Unit,
    val onOpen: (flowId: String) -> Unit,
    val isChainPinned: (chainId: String) -> Boolean,
    val isPipelinePinned: (pipelineId: String) -> Boolean,
    val onMove: (pipelineId: String) -> Unit,
    val onSave: (chainId: String) -> Unit,
)

typealias ProjectTreeActions = ShortcutCallbacks
