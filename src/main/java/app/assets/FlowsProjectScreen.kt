/*
 * Renders the project panel for a flow graph: a header toolbar, an optional search bar and the
 * flow tree, with dialogs composed next to the column. All tree state lives in the remembered
 * ProjectTreeState. Effects write the incoming flow event or locate request into its selected
 * route, and refreshKey bumps re-apply the project config. The filtered tree model and the visible
 * key sets are derived from the graph and the search query. They are bundled with the callbacks
 * into a ShortcutHandler, which FlowTree renders with the shared horizontal scroll state.
 */
package app.assets

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.PanelHeader
import ge.devtool.app.ui.chrome.uiId

@Composable
fun FlowsProjectScreen(
    flowGraph: FlowGraph,
    flowEvent: FlowEvent?,
    onTargetSelected: (FlowEvent) -> Unit,
    onNewUnit: (String?, String?) -> Unit,
    onOpenUnit: (String) -> Unit = {},
    isChainPinned: (String) -> Boolean = { false },
    isPipelinePinned: (String) -> Boolean = { false },
    onTogglePipelinePin: (String) -> Unit = {},
    onToggleChainPin: (String) -> Unit = {},
    onExportData: (() -> Unit)? = null,
    headerActions: (@Composable () -> Unit)? = null,
    refreshKey: Int = 0,
    onDataChanged: () -> Unit = {},
    pendingLocate: String? = null,
    onLocateHandled: (String?) -> Unit = {},
    projectSpec: ProjectSpec? = LocalProjectSpec.current,
    modifier: Modifier = Modifier,
) {
    val state = rememberShortcutState()
    val hScroll = rememberScrollState()

    // The lambda is rebuilt only when the state, graph or event changes, so it always applies the
    // config with the current event.
    val applyConfig = remember(state, flowGraph, flowEvent) { { refreshProject(state, flowGraph, flowEvent) } }

    // A null event leaves the current selection in place. A new event replaces it with that
    // event's target key.
    LaunchedEffect(flowEvent) { flowEvent?.let { state.selectedRoute = toTargetKey(it) } }
    // A locate request selects the package key for its value. It is cleared later through
    // onLocateHandled, not here.
    LaunchedEffect(pendingLocate) { pendingLocate?.let { state.selectedRoute = packageKey(it) } }

    ScrollEffects(state, hScroll, refreshKey, applyConfig, onDataChanged)

    val visibleKeys = rememberFlowKeys(flowGraph)
    val filteredKeys = state.normalizedSearchQuery()
    // Only these graph fields and the filtered keys invalidate the model. A change in any other
    // graph field reuses the old tree.
    val filteredGraph = remember(flowGraph.items, flowGraph.groups, flowGraph.entries, filteredKeys) {
        buildTreeModel(flowGraph, filteredKeys)
    }
    // Selecting a target drops any pending locate request first.
    val onSelect: (FlowEvent) -> Unit = { event -> notifySelection(onLocateHandled, onTargetSelected, event) }
    val actions = ProjectTreeActions(
        onSelect, onNewUnit, onOpenUnit, isChainPinned, isPipelinePinned, onTogglePipelinePin, onToggleChainPin,
    )
    // Widens the visible set to include each key's descendants. It is recomputed when items or
    // links change.
    val filteredVisibleKeys = remember(visibleKeys, flowGraph.items, flowGraph.links) {
        flowGraph.expandWithDescendants(visibleKeys)
    }
    val workspace = LocalWorkspace.current

    val callbacks = ShortcutHandler(
        flowGraph, state, flowEvent,
        actions, filteredGraph, pendingLocate, onLocateHandled, visibleKeys,
        filteredVisibleKeys, projectSpec, workspace,
    )

    Column(
        modifier = modifier.uiId("flows.project").fillMaxHeight().width(ConductorChromeTokens.panelWidth),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PanelHeader(title = "Project", actions = headerActions) {
            ProjectPanelContent(flowGraph, state, flowEvent, applyConfig, onNewUnit, onExportData)
        }
        HDivider()
        // The bar and its divider appear only while search is enabled, and clearing the bar turns
        // search off.
        if (state.isSearchEnabled) {
            FilterBar(
                query = state.searchQuery,
                onValueChange = { q -> applyFilter(state, q) },
                onClear = state::disableSearch
            )
            HDivider()
        }
        FlowTree(callbacks, hScroll)
    }

    DialogHost(flowGraph, state, onTargetSelected, projectSpec)
}

@Composable
private fun ScrollEffects(
    state: ProjectTreeState,
    hScroll: ScrollState,
    refreshKey: Int,
    applyConfig: () -> Unit,
    onDataChanged: () -> Unit,
) {
    LaunchedEffect(refreshKey) {
        // Zero is the default, so the first launch does nothing. A bump such as 0 to 1 applies the
        // config and then calls onDataChanged.
        if (refreshKey > 0) { applyConfig(); onDataChanged() }
    }
    // Reading the key here restarts the effect on each change, which cancels any scroll animation
    // still running.
    val pendingKey = state.pendingScrollKey
    LaunchedEffect(pendingKey) { state.animateScrollToPending(hScroll) }
}

@Composable
private fun rememberFlowKeys(flowGraph: FlowGraph): Set<String> =
    remember(flowGraph.pipelines, flowGraph.chains, flowGraph.folders, flowGraph.scenarios, flowGraph.items) {
        collectVisibleKeys(flowGraph)
    }

private fun refreshProject(state: ProjectTreeState, flowGraph: FlowGraph, flowEvent: FlowEvent?) {
    state.applyProjectConfig(flowGraph, flowEvent)
}

private fun applyFilter(state: ProjectTreeState, query: String) {
    state.setSearchQuery(query)
}

private fun notifySelection(onLocateHandled: (String?) -> Unit, onSelected: (FlowEvent) -> Unit, flowEvent: FlowEvent) {
    // The pending locate is cleared before the selection callback runs.
    onLocateHandled(null)
    onSelected(flowEvent)
}

@Composable
private fun ProjectPanelContent(
    flowGraph: FlowGraph,
    state: ProjectTreeState,
    flowEvent: FlowEvent?,
    applyConfig: () -> Unit,
    onNewUnit: (String?, String?) -> Unit,
    onExportData: (() -> Unit)?,
) {
    // The toolbar receives only whether an event is selected, not the event itself.
    ProjectPanelToolbar(flowGraph, state, flowEvent != null, applyConfig, onNewUnit, onExportData)
}
