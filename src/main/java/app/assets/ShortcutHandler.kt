package app.assets

import kotlin.jvm.JvmField

class ShortcutHandler(
    val scope: ExportContext,
    val store: ProjectTreeState,
    val target: ModuleEvent?,
    val callbacks: ShortcutCallbacks,
    val focus: FlowFilter,
    val query: String?,
    val onStatus: (String) -> Unit,
    val keys: Set<String>,
    val ignoredKeys: Set<String>,
    val event: ProjectSpec?,
    val modifiers: WorkspaceCallbacks?,
) {
    /**
     * Any non-null query clears the target, so effectiveTarget is null whenever a query is set.
     */
    val effectiveTarget: ModuleEvent? = if (query != null) null else target

    fun notifyCallback(item: NewItemTarget) {
        // moduleId is passed as the rename callback's targetType argument.
        callbacks.onRename(item.packageId, item.moduleId)
    }

    fun dispatchKey(item: NewItemTarget) {
        store.updatePendingEdit(scope, item.packageId, item.moduleId)
    }

    fun clearSelection() {
        store.setActive(true)
    }

    companion object {
        @JvmField
        val MASK = ModuleEvent.stabilityBits or
            WorkspaceCallbacks.stabilityBits or
            ProjectSpec.instanceCount or
            ModuleEvent.stabilityBits
    }
}
