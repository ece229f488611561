package app.assets

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.StatusTone

/**
 * Rows with StatusKind.NONE get no tone at all, whatever toneOf maps NONE to.
 */
private fun StatusKind.toneOrNull(): StatusTone? = toneOf(this).takeIf { this != StatusKind.NONE }

/** Folder row plus, when expanded, its child folders and the flows that pass the focus filter. */
@Composable
fun renderSteps(shortcuts: ShortcutHandler, folder: FolderEntry, depth: Int) {
    val ctx = shortcuts.store
    val targetState = shortcuts.target
    // A folder with no visibility flag counts as collapsed.
    val expanded = targetState.visibilityFlags[folder.id] == true
    val children = ctx.childFoldersOf(folder.id)
    // Only flows whose id is in the focus set are listed, whether or not filtering is on.
    val visibleItems = ctx.itemsOf(folder.id).filter { shortcuts.focus.items.contains(it.id) }
    // While the focus filter is on, a folder with no matching flow anywhere below it is hidden.
    val hidden = shortcuts.focus.isFiltering && visibleItems.isEmpty() &&
        children.all { isFolderClear(it, ctx, shortcuts.focus.items) }
    if (hidden) return

    // An order of zero or less shows no badge.
    val order = ctx.orderOf(folder.id)
    val ref = ItemRef.PackageRef(folder.id)
    val isSelected = targetState.selectedItems.contains(ref)
    // The selection menu replaces the folder menu only when something besides this folder is selected.
    val multi = isSelected && targetState.selectedItems.size > 1
    ContextMenuArea({
        if (multi) selectionMenuItems(shortcuts, stepKey(folder.id)) else folderMenuItems(shortcuts, folder)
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
                dropHover = targetState.flowDrag.hoverKey == folderDropKey(folder.id),
            ),
            expanded = expanded,
            key = stepKey(folder.id),
            onToggleExpand = { targetState.removeVisibilityFlagsWhere(folder.id) },
            modifier = Modifier.folderRow(shortcuts, folderDropKey(folder.id), folder.projectId, folder.id),
            onClick = { accumulator ->
                if (accumulator) {
                    // A modifier click only toggles this folder in the selection. It does not
                    // change the active folder.
                    targetState.toggleSelectedItem(ref)
                } else {
                    // The selection is cleared before the folder is selected, so a plain click
                    // always leaves exactly this folder chosen.
                    targetState.clearSelectedItems()
                    shortcuts.onSelectFolder(folder.id)
                }
            },
        )
    }
    // Child folders come before flows, each one level deeper. Nothing below a collapsed folder is
    // composed.
    if (!expanded) return
    for (child in children) renderSteps(shortcuts, child, depth + 1)
    for (item in visibleItems) {
        renderItem(shortcuts, item, depth + 1, NewItemTarget(packageId = folder.id, activePackage = folder.projectId))
    }
}

@Composable
fun renderItem(shortcuts: ShortcutHandler, item: FlowEntry, depth: Int, target: NewItemTarget) {
    val targetState = shortcuts.target
    val ref = ItemRef.FlowRef(item.id)
    val isSelected = targetState.selectedItems.contains(ref)
    val multi = isSelected && targetState.selectedItems.size > 1
    // The row is highlighted as active only when the current event is an ItemEvent for this flow's
    // id.
    val activeFlow = shortcuts.event is FlowEvent.ItemEvent &&
        (shortcuts.event as FlowEvent.ItemEvent).id == item.id
    // The path checks rerun only when the path changes. If a path is both a function and a
    // launcher, the function icon wins.
    val isLauncher = remember(item.path) { LaunchFlows.isLauncher(item.path) }
    val isFunction = remember(item.path) { FunctionFlows.isFunction(item.path) }
    val key = "flow:" + item.id
    Box {
        ContextMenuArea({
            if (multi) selectionMenuItems(shortcuts, key) else flowMenuItems(shortcuts, item, target)
        }) { menuOpen ->
            TreeRow(
                depth = depth,
                icon = {
                    if (isFunction) {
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
                tone = shortcuts.store.getStatus(item.id).toneOrNull(),
                state = RowState(
                    active = activeFlow && !isSelected,
                    multiSelected = isSelected || (targetState.flowDrag.draggedIds ?: emptyList()).contains(item.id),
                    contextMenuOpen = menuOpen,
                ),
                key = key,
                onOpen = { shortcuts.callbacks.onOpen(item.id) },
                modifier = Modifier.flowRow(shortcuts, item),
                onClick = { accumulator ->
                    if (accumulator) {
                        targetState.toggleSelectedItem(ref)
                    } else {
                        // The selection is cleared first, so the selected flow does not sit
                        // alongside stale multi-selected rows.
                        targetState.clearSelectedItems()
                        shortcuts.callbacks.onSelect(FlowEvent.ItemEvent(item.id))
                    }
                },
            )
        }
        // When more than one row is dragged, the preview shows a count, for example "3 units";
        // otherwise it shows this flow's label.
        DragPreview(targetState.flowDrag, key, ConductorIcons.flow) { include ->
            if (include.size > 1) "${include.size} units" else item.label
        }
    }
}

@Composable
fun renderPipeline(shortcuts: ShortcutHandler, pipeline: FileItem, projectId: String, depth: Int = 1) {
    val activePipeline = shortcuts.event is FlowEvent.ModuleAdded &&
        (shortcuts.event as FlowEvent.ModuleAdded).id == pipeline.id
    val targetState = shortcuts.target
    val ref = ItemRef.ScenarioRef(pipeline.id)
    val isSelected = targetState.selectedItems.contains(ref)
    val selectedIds = targetState.selectedItems.filterIsInstance<ItemRef.ScenarioRef>().map { it.id }
    val multi = isSelected && targetState.selectedItems.size > 1
    val dragState = targetState.pipelineDrag
    val key = "pipeline:" + pipeline.id
    val dragModifier = Modifier.dragSource(
        dragState,
        key,
        projectId,
        // The whole selection is dragged only when its pipelines share one status.
        { if (isSelected && isSingleStatus(shortcuts, selectedIds)) selectedIds else listOf(pipeline.id) },
        { ids, dropTarget ->
            shortcuts.store.api.scenarios.moveTo(ids, dropTarget.folderId)
            // After a move the target folder is expanded so the moved pipelines stay in view. A
            // null folderId expands nothing.
            dropTarget.folderId?.let { targetState.expand(expansionKey(it)) }
        },
    )
    Box {
        ContextMenuArea({
            // The bulk status entry appears only when every selected item is a pipeline and all of
            // them share one status. Mixing in a flow or a folder, or pipelines with differing
            // statuses, falls back to the plain selection menu.
            if (multi && selectedIds.size == targetState.selectedItems.size && isSingleStatus(shortcuts, selectedIds)) {
                listOf(bulkStatusMenuEntry(shortcuts, selectedIds, projectId), MenuEntry.Divider) +
                    selectionMenuItems(shortcuts, key)
            } else if (multi) {
                selectionMenuItems(shortcuts, key)
            } else {
                pipelineMenuItems(shortcuts, pipeline, NewItemTarget(packageId = null, activePackage = projectId))
            }
        }) { menuOpen ->
            TreeRow(
                depth = depth,
                icon = FlowTreeIcons.pipeline,
                name = pipeline.name,
                badge = pipeline.scenarios.size.toString(),
                tone = shortcuts.store.pipelineStatusOf(pipeline.id).toneOrNull(),
                state = RowState(
                    active = activePipeline,
                    multiSelected = isSelected || (dragState.draggedIds ?: emptyList()).contains(pipeline.id),
                    contextMenuOpen = menuOpen,
                ),
                key = key,
                modifier = dragModifier,
                onClick = { accumulator ->
                    if (accumulator) {
                        targetState.toggleSelectedItem(ref)
                    } else {
                        targetState.clearSelectedItems()
                        shortcuts.callbacks.onSelect(FlowEvent.ModuleAdded(pipeline.id))
                    }
                },
            )
        }
        DragPreview(dragState, key, ConductorIcons.pipeline) { include ->
            if (include.size > 1) "${include.size} scenarios" else pipeline.name
        }
    }
}

@Composable
fun renderChain(shortcuts: ShortcutHandler, chain: ChainEntry, projectId: String, depth: Int = 1) {
    val activeChain = shortcuts.event is FlowEvent.ChainAdded &&
        (shortcuts.event as FlowEvent.ChainAdded).id == chain.id
    ContextMenuArea({
        chainMenuItems(shortcuts, chain, NewItemTarget(packageId = null, activePackage = projectId))
    }) { menuOpen ->
        TreeRow(
            depth = depth,
            icon = FlowTreeIcons.chain,
            name = chain.name,
            badge = chain.sets.size.toString(),
            tone = shortcuts.store.chainStatusOf(chain.id).toneOrNull(),
            state = RowState(active = activeChain, contextMenuOpen = menuOpen),
            key = "chain:" + chain.id,
            onClick = { _ -> shortcuts.callbacks.onSelect(FlowEvent.ChainAdded(chain.id)) },
        )
    }
}

private fun isSingleStatus(shortcuts: ShortcutHandler, keys: List<String>): Boolean {
    // Files that cannot be found add no status, so ids that resolve to nothing are ignored. An
    // empty list, or one with no found files, yields false and never counts as a single status.
    val types = keys.mapNotNullTo(HashSet()) { shortcuts.store.findFile(it)?.status }
    return types.size == 1
}

/**
 * Themes that are not dark reuse the shared muted text colour. Dark themes get a fixed tint,
 * chosen by isLight.
 */
private val conductorMuted: Color
    @Composable
    get() = if (!ConductorChromeTokens.isDark) ConductorChromeTokens.textMuted
        else if (ConductorChromeTokens.isLight) Color(0xFF6C36A9) else Color(0xFFB281EB)
