package app.assets

import androidx.compose.ui.input.key.Key

// Splits the selected route ("<kind>:<id>") into the descriptor field for that kind;
// without a route, falls back to the handler's query or target.
internal fun parseRoute(handler: ShortcutHandler): NodeDescriptor {
    // A null route means no route is selected.
    return when (val r = handler.store.selectedRoute) {
        // The query wins, and target is kept only when query is null.
        null -> NodeDescriptor(
            query = handler.query,
            target = if (handler.query == null) handler.target else null
        )
        else -> {
            // Only the first colon splits kind from id, so "asset:a:b" gives p = "a:b" and
            // AssetDestination("a", "b").
            val p = r.substringAfter(':')
            // A module id containing a colon yields no path, and an unknown kind yields an empty
            // descriptor.
            when (r.substringBefore(':')) {
                "asset" -> NodeDescriptor(options = AssetLocator.AssetDestination(p.substringBefore(':'), p.substringAfter(':')))
                "pkg" -> NodeDescriptor(query = p)
                "module" -> NodeDescriptor(path = p.takeIf { ':' !in p })
                "flow" -> NodeDescriptor(ModuleEvent.ItemEvent(p))
                "pipeline" -> NodeDescriptor(ModuleEvent.PipelineEvent(p))
                "chain" -> NodeDescriptor(ModuleEvent.ChainEvent(p))
                "scenarioFolder" -> NodeDescriptor(label = p)
                else -> NodeDescriptor()
            }
        }
    }
}

// Resolve the locator for the currently selected route, if any.
// Builds on parseRoute.
internal fun resolveDestination(handler: ShortcutHandler): AssetLocator? {
    val cursor = parseRoute(handler)
    return when {
        cursor.options != null -> cursor.options
        cursor.path != null -> handler.scope.modules.firstOrNull { it.id == cursor.path }?.let { e -> AssetLocator.ModuleRename(e.id, e.name) }
        cursor.label != null -> handler.scope.scenarioFolders.firstOrNull { it.id == cursor.label }?.let { f -> AssetLocator.ScenarioFolderRename(f.id, f.name) }
        else -> resolveRenameTarget(handler.scope, cursor.target, cursor.query)
    }
}

// Resolve the tree node for the currently selected route, if any.
internal fun resolveNode(handler: ShortcutHandler): ProjectNode? {
    val k = parseRoute(handler)
    return when {
        k.path != null -> handler.scope.modules.firstOrNull { it.id == k.path }?.let { e -> ProjectNode.ModuleNode(e.id, e.name) }
        k.label != null -> handler.scope.scenarioFolders.firstOrNull { it.id == k.label }?.let { f -> ProjectNode.ScenarioFolderNode(f.id, f.name) }
        else -> resolveTreeItem(handler.scope, k.target, k.query)
    }
}

// Selection predicate: nothing is multi-selected and the current route matches route.
internal fun isRouteAt(handler: ShortcutHandler, route: String): Boolean {
    // Any multi-selection makes this false, even when the route matches.
    if (handler.store.selectedItems.isNotEmpty()) return false
    val m = handler.store.selectedRoute ?: resolveCurrentKey(handler)
    return m == route
}

private fun resolveCurrentKey(handler: ShortcutHandler): String? {
    // This return exits resolveCurrentKey; a null packageKey falls through to target.
    handler.query?.let { q -> packageKey(q)?.let { return it } }
    return handler.target?.let { toTargetKey(it) }
}

// Applies the focus navigation outcome for key. Returns true after a move or
// toggle, otherwise whether any rows are registered.
internal fun handleAction(handler: ShortcutHandler, key: Key): Boolean {
    val group = handler.store.focusRegistry.toOrderedList(handler.store.lineOffsets)
    val outcome = navigate(group, handler.store.selectedRoute, key)

    when (outcome) {
        is RouteAction.Go -> commitRoute(handler, outcome.key)
        is RouteAction.Toggle -> handler.store.focusRegistry.items[outcome.key]?.onEnter?.invoke()
        RouteAction.None -> (return group.isNotEmpty())
    }
    // A Toggle returns true even when no row exists for its key.
    return true
}

// Runs the exit action of the row at the current route; returns whether such a row exists.
internal fun runCurrentAction(handler: ShortcutHandler): Boolean {
    return handler.store.selectedRoute?.let { route ->
        handler.store.focusRegistry.items[route]?.let { item -> item.onExit.invoke(); true }
    } ?: false
}

private fun commitRoute(handler: ShortcutHandler, route: String) {
    selectPackage(handler, route)
    // Each committed Go advances lineIndex by one.
    handler.store.lineIndex += 1
}

internal fun selectPackage(handler: ShortcutHandler, route: String) {
    // Clearing first keeps a stale multi-selection from failing isRouteAt for the new route.
    handler.store.clearSelectedItems()
    handler.store.selectedRoute = route
    // Only package routes report a status: "pkg:a" sends "a", and any other route sends null.
    handler.onLocateHandled.invoke(if (route.startsWith("pkg:")) route.removePrefix("pkg:") else null)
}
