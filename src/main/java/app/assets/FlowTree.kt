/*
 * Draws the rows of a project tree in Compose: folders, flows, pipelines and chains. renderSteps
 * draws a folder row and, when the folder is expanded, calls itself for each child folder and then
 * renderItem for each flow that passes the focus filter; callers draw pipeline and chain rows
 * directly. Each row reads selection, expansion and drag state from the shared store on
 * ShortcutHandler. A plain click clears the selection and reports the row through a callback,
 * while a click passing true to onClick only toggles the row in the selection. A row shows the
 * multi-selection menu instead of its own menu only when it is selected together with other items.
 */
package app.assets

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.StatusTone

/** Row icons of the tree: unit folders, scenarios and chains (chains are the "process" kind). */
object FlowTreeIcons {
    /**
     * Each conversion runs once, when the object is first used, so every row shares the same
     * composable instance.
     */
    val folder = asComposable(FolderPipelineIcons.INSTANCE.folderIndigoLambda)
    val pipeline = asComposable(FolderPipelineIcons.INSTANCE.pipelineLambda)
    val chain = asComposable(FolderPipelineIcons.INSTANCE.defaultLambda)
}

/** Icons of the module rows and of their Units, Scenarios and Chains headers. */
object KindCatalog {
    val module = asComposable(ModuleFlowIcons.INSTANCE.moduleLambda)
    val flow = asComposable(ModuleFlowIcons.INSTANCE.flowLambda)
    val pipeline = asComposable(ModuleFlowIcons.INSTANCE.pipelineLambda)
    val process = asComposable(ModuleFlowIcons.INSTANCE.processLambda)
}

/**
 * TreeCategory is only another name for EntityKind, so values of either type can be used wherever
 * the other is expected.
 */
typealias TreeCategory = EntityKind

/** A composable lambda built in Java (a Function2 of composer and change flags) as the composable it is. */
@Suppress("UNCHECKED_CAST")
internal fun asComposable(lambda: Function2<Composer, Int, Unit>) = lambda as @Composable () -> Unit

/**
 * toneOf is called for every status, but its result is dropped for NONE, so a row with no status
 * shows no tone.
 */
private fun StatusKind.toneOrNull(): StatusTone? = toneOf(this).takeIf { this != StatusKind.NONE }

/** Folder row plus, when expanded, its child folders and the flows that pass the focus filter. */
@Composable
fun renderSteps(shortcuts: ShortcutHandler, folder: FolderEntry, depth: Int) {
    val ctx = shortcuts.scope
    val targetState = shortcuts.store
    // A folder missing from the expanded map counts as collapsed, because null is not equal to
    // true.
    val expanded = targetState.expanded[folder.id] == true
    val children = ctx.childFoldersOf(folder.id)
    // Only flows whose ids are in focus.items are kept, and this filter applies whether or not
    // isFiltering is set.
    val visibleItems = ctx.itemsOf(folder.id).filter { shortcuts.focus.items.contains(it.id) }
    // While the focus filter is on, a folder with no matching flow anywhere below it is hidden.
    val hidden = shortcuts.focus.isFiltering && visibleItems.isEmpty() &&
        children.all { isFolderClear(it, ctx, shortcuts.focus.items) }
    // A hidden folder renders nothing, so neither its row nor any of its descendants appear.
    if (hidden) return

    // The order is shown as a badge only when it is positive; zero or a negative value shows no
    // badge.
    val order = ctx.orderOf(folder.id)
    val ref = ItemRef.PackageRef(folder.id)
    val isSelected = targetState.selectedItems.contains(ref)
    // The selection menu replaces the folder menu only when something besides this folder is selected.
    val multi = isSelected && targetState.selectedItems.size > 1
    ContextMenuArea({
        if (multi) selectionMenu(shortcuts, packageKey(folder.id)) else folderMenu(shortcuts, folder)
    }) { menuOpen ->
        TreeRow(
            depth = depth,
            icon = FlowTreeIcons.folder,
            name = folder.name,
            badge = if (order > 0) order.toString() else null,
            // A collapsed folder shows the flag its hidden contents would otherwise show.
            tone = if (!expanded && shortcuts.flaggedFolderIds.contains(folder.id)) StatusTone.FLAGGED else null,
            state = RowState(
                active = shortcuts.activeFolderId == folder.id,
                multiSelected = isSelected,
                contextMenuOpen = menuOpen,
                dropTarget = targetState.flowDrag.activeKey == folderDropKey(folder.id),
            ),
            expanded = expanded,
            key = packageKey(folder.id),
            onToggleExpand = { targetState.toggleSelectionFlag(folder.id) },
            modifier = Modifier.unitRow(shortcuts, folderDropKey(folder.id), folder.projectId, folder.id),
            onClick = { accumulator ->
                if (accumulator) {
                    // With the flag set, the folder is only added to or removed from the
                    // selection, and the active folder stays unchanged.
                    targetState.toggleSelectedItem(ref)
                } else {
                    // The selection is cleared before the callback runs, so selecting a folder
                    // this way never leaves other rows selected.
                    targetState.clearSelectedItems()
                    shortcuts.onSelectFolder(folder.id)
                }
            },
        )
    }
    // Child folders are composed before flows, each one level deeper, and each child applies the
    // hiding rule again on its own contents.
    if (!expanded) return
    for (child in children) renderSteps(shortcuts, child, depth + 1)
    for (item in visibleItems) {
        // Items created from a flow's menu here are placed in this folder and in the folder's
        // project.
        renderItem(shortcuts, item, depth + 1, NewItemTarget(packageId = folder.id, moduleId = folder.projectId))
    }
}

@Composable
fun renderItem(shortcuts: ShortcutHandler, item: FlowEntry, depth: Int, target: NewItemTarget) {
    val targetState = shortcuts.store
    val ref = ItemRef.FlowRef(item.id)
    val isSelected = targetState.selectedItems.contains(ref)
    val multi = isSelected && targetState.selectedItems.size > 1
    val activeFlow = shortcuts.target is ModuleEvent.FlowRef &&
        shortcuts.target.id == item.id
    // The launcher and function checks run again only when the flow's path changes, not on every
    // recomposition.
    val isLauncher = remember(item.path) { LaunchFlows.isLauncher(item.path) }
    val isFunction = remember(item.path) { FunctionFlows.isFunction(item.path) }
    // The same key identifies the row, the selection menu and the drag popup.
    val key = "flow:" + item.id
    // The row is drawn as active only when it is not also selected. It looks selected while its id
    // is among the dragged pages, and a null page list counts as empty.
    Box {
        ContextMenuArea({
            if (multi) selectionMenu(shortcuts, key) else flowMenu(shortcuts, item, target)
        }) { menuOpen ->
            TreeRow(
                depth = depth,
                icon = {
                    if (isFunction) {
                        // The function check wins, so a flow matching both checks shows only the
                        // funnel icon; a flow matching neither shows no icon.
                        Icon(ConductorIcons.funnel, size = 12.dp, tint = conductorMuted, contentDescription = "Functions")
                    } else if (isLauncher) {
                        Icon(
                            ConductorIcons.launch,
                            size = 10.dp,
                            tint = ConductorChromeTokens.textMuted,
                            contentDescription = "Launches the app",
                        )
                    }
                },
                name = item.label,
                badge = null,
                tone = item.status.toneOrNull(),
                state = RowState(
                    active = activeFlow && !isSelected,
                    multiSelected = isSelected || (targetState.flowDrag.pages ?: emptyList()).contains(item.id),
                    contextMenuOpen = menuOpen,
                ),
                key = key,
                onOpen = { shortcuts.callbacks.onOpen(item.id) },
                modifier = Modifier.flowRow(shortcuts, item),
                onClick = { accumulator ->
                    if (accumulator) {
                        targetState.toggleSelectedItem(ref)
                    } else {
                        targetState.clearSelectedItems()
                        shortcuts.callbacks.onSelect(ModuleEvent.FlowRef(item.id))
                    }
                },
            )
        }
        // The popup label counts the dragged flows when there is more than one, for example "3
        // units"; otherwise it shows this flow's label.
        showDragPopup(targetState.flowDrag, key, ConductorIcons.flow) { include ->
            if (include.size > 1) "${include.size} units" else item.label
        }
    }
}

@Composable
fun renderPipeline(shortcuts: ShortcutHandler, pipeline: FileItem, projectId: String, depth: Int = 1) {
    val activePipeline = shortcuts.target is ModuleEvent.PipelineEvent &&
        shortcuts.target.id == pipeline.id
    val targetState = shortcuts.store
    val ref = ItemRef.ScenarioRef(pipeline.id)
    val isSelected = targetState.selectedItems.contains(ref)
    // Only scenario references are kept, so selected folders or flows are left out of these ids.
    val selectedIds = targetState.selectedItems.filterIsInstance<ItemRef.ScenarioRef>().map { it.id }
    val multi = isSelected && targetState.selectedItems.size > 1
    val dragState = targetState.pipelineDrag
    val key = "pipeline:" + pipeline.id
    // If pipelines A and B are selected and share a status, dragging A moves both; if their
    // statuses differ, only A moves.
    val dragModifier = Modifier.dragSelect(
        dragState,
        key,
        projectId,
        // The whole selection is dragged only when its pipelines share one status.
        { if (isSelected && isSingleStatus(shortcuts, selectedIds)) selectedIds else listOf(pipeline.id) },
        { ids, dropTarget ->
            shortcuts.scope.api.scenarios.moveTo(ids, dropTarget.folderId)
            // The destination folder is expanded after the move so the moved scenarios are
            // visible; a null folderId moves them without expanding anything.
            dropTarget.folderId?.let { targetState.expand(scenarioFolderKey(it)) }
        },
    )
    Box {
        ContextMenuArea({
            // The move action appears only when every selected item is a scenario and all share
            // one status. For example, two scenarios plus a flow gives 2 against 3, so only the
            // selection menu is shown.
            if (multi && selectedIds.size == targetState.selectedItems.size && isSingleStatus(shortcuts, selectedIds)) {
                listOf(shortcuts.moveToFolderAction(selectedIds, projectId), MenuEntry.Divider) +
                    selectionMenu(shortcuts, key)
            } else if (multi) {
                selectionMenu(shortcuts, key)
            } else {
                pipelineMenu(shortcuts, pipeline, NewItemTarget(packageId = null, moduleId = projectId))
            }
        }) { menuOpen ->
            TreeRow(
                depth = depth,
                icon = FlowTreeIcons.pipeline,
                name = pipeline.name,
                badge = pipeline.scenarios.size.toString(),
                tone = pipeline.status.toneOrNull(),
                state = RowState(
                    active = activePipeline,
                    multiSelected = isSelected || (dragState.pages ?: emptyList()).contains(pipeline.id),
                    contextMenuOpen = menuOpen,
                ),
                key = key,
                modifier = dragModifier,
                onClick = { accumulator ->
                    if (accumulator) {
                        targetState.toggleSelectedItem(ref)
                    } else {
                        targetState.clearSelectedItems()
                        shortcuts.callbacks.onSelect(ModuleEvent.PipelineEvent(pipeline.id))
                    }
                },
            )
        }
        // The label shows the number of dragged scenarios when there is more than one, and the
        // pipeline name otherwise.
        showDragPopup(dragState, key, ConductorIcons.pipeline) { include ->
            if (include.size > 1) "${include.size} scenarios" else pipeline.name
        }
    }
}

@Composable
fun renderChain(shortcuts: ShortcutHandler, chain: ChainEntry, projectId: String, depth: Int = 1) {
    val activeChain = shortcuts.target is ModuleEvent.ChainEvent &&
        shortcuts.target.id == chain.id
    // Chain rows take no part in selection or dragging: the menu is always the chain menu, and
    // every click selects the chain whatever flag it carries.
    ContextMenuArea({
        chainMenu(shortcuts, chain, NewItemTarget(packageId = null, moduleId = projectId))
    }) { menuOpen ->
        TreeRow(
            depth = depth,
            icon = FlowTreeIcons.chain,
            name = chain.name,
            badge = chain.sets.size.toString(),
            tone = chain.status.toneOrNull(),
            state = RowState(active = activeChain, contextMenuOpen = menuOpen),
            key = "chain:" + chain.id,
            onClick = { _ -> shortcuts.callbacks.onSelect(ModuleEvent.ChainEvent(chain.id)) },
        )
    }
}

/**
 * Statuses are collected into a set, skipping ids whose file or status is null. The result is true
 * only when exactly one distinct status remains, so [A, A, B] gives a set of size 2 and false, and
 * an empty or fully unknown list also gives false.
 */
private fun isSingleStatus(shortcuts: ShortcutHandler, keys: List<String>): Boolean {
    val types = keys.mapNotNullTo(HashSet()) { shortcuts.scope.file(it)?.status }
    return types.size == 1
}

/**
 * Outside dark mode this is the muted text colour; in dark mode it is one of two fixed colours,
 * chosen by isLight().
 */
private val conductorMuted: Color
    @Composable
    get() = if (!ConductorChromeTokens.isDark) ConductorChromeTokens.textMuted
        else if (ConductorChromeTokens.isLight()) Color(0xFF6C36A9) else Color(0xFFB281EB)
