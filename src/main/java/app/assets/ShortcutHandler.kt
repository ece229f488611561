package app.assets

class ShortcutHandler(
    val scope: ExportContext,
    val store: ProjectTreeState,
    val target: ModuleEvent?,
    val callbacks: ShortcutCallbacks,
    val focus: FlowFilter,
    val query: String?,
    val onLocateHandled: (String?) -> Unit,
    val keys: Set<String>,
    val ignoredKeys: Set<String>,
    val projectSpec: ProjectSpec?,
    val workspace: WorkspaceCallbacks?,
) {
    /**
     * Any non-null query clears the target, so effectiveTarget is null whenever a query is set.
     */
    val effectiveTarget: ModuleEvent? = if (query != null) null else target

    /** The names the assets tree reads store, focus and scope by. */
    val tree: ProjectTreeState get() = store
    val filter: FlowFilter get() = focus
    val info: ExportContext get() = scope

    fun requestNewUnit(item: NewItemTarget) {
        // The new unit goes into the folder packageId (null: the module's top level) of moduleId.
        callbacks.onNewUnit(item.packageId, item.moduleId)
    }

    fun requestNewUnitFolder(item: NewItemTarget) {
        store.requestNewUnitFolder(scope, item.packageId, item.moduleId)
    }

    fun requestNewModule() {
        store.setCreatingModule(true)
    }

    /** Unit folders on the path of a flagged unit. */
    val flaggedFolderIds: Set<String> get() = ignoredKeys

    /** The unit folder being located, if any. */
    val activeFolderId: String? get() = query

    fun selectRow(key: String) = selectPackage(this, key)

    fun onSelectFolder(folderId: String) = selectPackage(this, packageKey(folderId))

    fun isRouteAt(route: String): Boolean = isRouteAt(this, route)
}

typealias ProjectTreeContext = ShortcutHandler
