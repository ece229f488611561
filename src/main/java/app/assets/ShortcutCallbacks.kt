/*
 * Holds the callbacks the shortcut handler forwards selection, creation, opening and pin actions
 * to.
 */
package app.assets

/**
 * Callbacks that [ShortcutHandler] forwards tree actions to.
 */
class ShortcutCallbacks(
    val onSelect: (ModuleEvent) -> Unit,
    val onNewUnit: (folderId: String?, moduleId: String) -> Unit,
    val onOpen: (flowId: String) -> Unit,
    val isChainPinned: (chainId: String) -> Boolean,
    val isPipelinePinned: (pipelineId: String) -> Boolean,
    val onTogglePipelinePin: (pipelineId: String) -> Unit,
    val onToggleChainPin: (chainId: String) -> Unit,
)

/**
 * Alias for the same class, so either name can be used.
 */
typealias ProjectTreeActions = ShortcutCallbacks
