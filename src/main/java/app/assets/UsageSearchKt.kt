/*
 * Finds where a flow, scenario file or chain is used in a project snapshot and shows the results
 * in a filterable picker. collectUsages picks a UsageFinder query by the UnitKey variant and turns
 * each entry into a UsageItem. For a flow key it also adds the calls made from that flow's own
 * source that resolve to other indexed targets. toListItem and parseTarget carry a selection
 * through a "kind:id" string key, so UsagesPanel can return the chosen ModuleEvent to its caller.
 * UsagesPanel computes the list on Dispatchers.Default and treats a null list as a search still
 * running.
 */
package app.assets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import ge.devtool.app.ui.chrome.ConductorIcons
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun collectUsages(
    snapshot: ProjectSnapshot,
    key: UnitKey,
): List<UsageItem> {
    val targets = setOf(key.id)
    val refs = when (key) {
        is UnitKey.UnitRef ->
            UsageFinder.findUnitUsages(targets, snapshot.files, snapshot.chains)

        is UnitKey.ModuleKey ->
            UsageFinder.findModuleUsages(targets, snapshot.chains)

        is UnitKey.PackageKey ->
            UsageFinder.findPackageUsages(targets, snapshot.chains)
    }.map { entry -> buildUsage(snapshot, entry) }
    // Only UnitRef keys get extra results from usagesOfFlow. Module and package keys return only
    // the finder's references.
    return when (key) {
        is UnitKey.UnitRef -> refs + usagesOfFlow(snapshot, key.id)
        else -> refs
    }
}

private fun buildUsage(
    snapshot: ProjectSnapshot,
    entry: UsageEntry,
): UsageItem {
    // Both chain kinds build a ChainEvent and look up the parent among chains. Any other kind is
    // treated as a scenario file.
    val isChain = entry.kind == "chain" || entry.kind == "chain watcher"
    val selection: ModuleEvent =
        if (isChain) ModuleEvent.ChainEvent(entry.ref) else ModuleEvent.PipelineEvent(entry.ref)
    val group = if (isChain) {
        snapshot.findChain(entry.ref)?.parent
    } else {
        snapshot.findFile(entry.ref)?.parent
    }
    // listOfNotNull drops a missing group name, giving for example "Chain · Main · steps 1, 3" or
    // "Scenario · step 2".
    val where = listOfNotNull(
        if (isChain) "Chain" else "Scenario",
        findGroupName(snapshot, group),
        describeSteps(entry),
    ).joinToString(" · ")
    return UsageItem(selection, entry.name, where)
}

private fun describeSteps(entry: UsageEntry): String {
    // Watcher kinds print only "watcher". Other kinds print the zero-based steps as one-based, so
    // [0, 2] becomes "steps 1, 3" and [4] becomes "step 5".
    val step = entry.kind != "watcher" && entry.kind != "chain watcher"
    return if (!step) "watcher" else
        (if (entry.steps.size > 1) "steps " else "step ") +
            entry.steps.joinToString(", ") { (it + 1).toString() }
}

// Calls made from the flow's own source that resolve to other known targets.
private fun usagesOfFlow(
    snapshot: ProjectSnapshot,
    id: String,
): List<UsageItem> {
    // Returns nothing when the flow id is unknown or AssetPathFilter does not track its path.
    val flow = snapshot.findFlow(id) ?: return emptyList()
    if (!AssetPathFilter.isTracked(flow.path)) return emptyList()
    val prefix = AssetPathFilter.readPrefix(
        snapshot.flows.associate { it.id to it.path },
    )
    // Removing the flow's own key keeps calls that resolve back to the same flow out of the
    // results.
    val targets = indexTargets(snapshot)
        .filterKeys { it != flow.id }
    val index = targets.mapValues { (_, value) -> value.newParent }
    val calls = prefix.calls.filter { it.flowId == flow.id }
    val hits = calls.flatMap { call ->
        CallResolver.resolve(call, index, prefix)
            .map { call to it }
    }.distinctBy { (call, hit) -> Triple(call.name, hit.key, hit.line) }
    return hits.mapNotNull { (call, hit) ->
        val target = targets[hit.key] ?: return@mapNotNull null
        val where = listOfNotNull(
            target.newPath,
            findGroupName(snapshot, target.oldParent),
            target.note,
            "${call.name}()",
            "line ${hit.line}",
        ).joinToString(" · ")
        UsageItem(target.target, target.oldPath, where)
    }
}

// Flows are keyed by their id, scenario and chain references by "kind:id/reference".
private fun indexTargets(snapshot: ProjectSnapshot): Map<String, AssetTarget> {
    // A LinkedHashMap keeps insertion order: flows first, then scenario references, then chain
    // references. Keys look like "f1" or "pipeline:f1/r2", and a repeated key keeps the last value
    // written.
    val map = LinkedHashMap<String, AssetTarget>()
    for (flow in snapshot.flows) {
        map[flow.id] = AssetTarget(
            ModuleEvent.FlowRef(flow.id),
            flow.name,
            "Unit",
            flow.parent,
            flow.path,
        )
    }
    for (file in snapshot.files) {
        for ((refKey, ref) in file.references) {
            map["pipeline:${file.id}/$refKey"] = AssetTarget(
                ModuleEvent.PipelineEvent(file.id), file.name, "Scenario", file.parent, ref.path, ref.note,
            )
        }
    }
    for (chain in snapshot.chains) {
        for ((refKey, ref) in chain.references) {
            map["chain:${chain.id}/$refKey"] = AssetTarget(
                ModuleEvent.ChainEvent(chain.id), chain.name, "Chain", chain.parent, ref.path, ref.note,
            )
        }
    }
    return map
}

private fun findGroupName(
    snapshot: ProjectSnapshot,
    parent: String?,
): String? {
    if (parent == null) return null
    // Returns null when the snapshot has zero or one group, or when no group has the given id.
    if (snapshot.groups.size <= 1) return null
    return snapshot.groups.firstOrNull { it.id == parent }?.name
}

fun findUsagesAction(label: String?, onClick: () -> Unit): MenuEntry.MenuAction {
    return MenuEntry.MenuAction(
        label = "Find usages",
        icon = ConductorIcons.search,
        shortcut = label,
        onClick = onClick,
    )
}

/**
 * A flow maps to UnitRef, a file to ModuleKey and a chain to PackageKey. Returns null when
 * handler.scope lacks the item or the route target is another kind.
 */
fun toQuery(handler: ShortcutHandler): UnitKey? = when (val event = parseRoute(handler).target) {
    is ModuleEvent.FlowRef -> handler.scope.findFlow(event.id)
        ?.let { UnitKey.UnitRef(it.id, it.name) }

    is ModuleEvent.PipelineEvent -> handler.scope.findFile(event.id)
        ?.let { UnitKey.ModuleKey(it.id, it.name) }

    is ModuleEvent.ChainEvent -> handler.scope.findChain(event.id)
        ?.let { UnitKey.PackageKey(it.id, it.name) }

    else -> null
}

/**
 * The prefixes here must match the ones parseTarget splits on.
 */
private fun toKey(event: ModuleEvent): String? = when (event) {
    is ModuleEvent.FlowRef -> "flow:${event.id}"
    is ModuleEvent.PipelineEvent -> "pipeline:${event.id}"
    is ModuleEvent.ChainEvent -> "chain:${event.id}"
    else -> null
}

fun toListItem(item: UsageItem): PickerItem {
    val key = toKey(item.selection)
    val icon = when (item.selection) {
        is ModuleEvent.ChainEvent -> "⛓"
        is ModuleEvent.PipelineEvent -> "⇉"
        else -> "▸"
    }
    return PickerItem(key, item.name, item.where, icon)
}

fun parseTarget(item: PickerItem): ModuleEvent? {
    // Items whose selection had no key cannot be opened.
    val key = item.id ?: return null
    val id = key.substringAfter(':')
    return when (key.substringBefore(':')) {
        "pipeline" -> ModuleEvent.PipelineEvent(id)
        "flow" -> ModuleEvent.FlowRef(id)
        "chain" -> ModuleEvent.ChainEvent(id)
        else -> null
    }
}

@Composable
fun UsagesPanel(
    snapshot: ProjectSnapshot,
    key: UnitKey,
    onSelectItem: (ModuleEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    // The producer restarts whenever the flows, files, chains, groups or key change.
    val usages = produceState<List<UsageItem>?>(
        initialValue = null,
        snapshot.flows,
        snapshot.files,
        snapshot.chains,
        snapshot.groups,
        key,
    ) {
        // Resetting to null first makes the panel show "Searching…" during a recompute instead of
        // the previous results.
        value = null
        value = withContext(Dispatchers.Default) {
            collectUsages(snapshot, key)
        }
    }
    val list = usages.value
    val title =
        "Usages of \"${key.label}\"" + (if (list != null) " (${list.size})" else "")
    // A null list means the search is still running, and an empty list means there are no usages.
    // "No matches" covers a non-empty list.
    val empty = if (list == null) "Searching…" else
        if (list.isEmpty()) "Not used anywhere" else "No matches"
    // onDismiss runs after every confirm, even when parseTarget yields null.
    FilterPicker(
        title = title,
        items = (list ?: emptyList()).map { toListItem(it) },
        onConfirm = { item ->
            val target = parseTarget(item)
            if (target != null) onSelectItem(target)
            onDismiss()
        },
        onDismiss = onDismiss,
        placeholder = "Filter usages…",
        emptyText = empty,
    )
}
