package app.assets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import ge.devtool.app.ui.chrome.ConfirmDialog
import ge.devtool.app.ui.chrome.NoticeDialog

/**
 * Shows each workspace dialog while its field on tree is set, and closes it by clearing that
 * field. The checks are independent, so several dialogs can be composed in the same pass. They are
 * composed in this order: rename picker, naming dialogs, bulk delete, item dialogs, move picker,
 * usages panel, single delete, export notice.
 */
@Composable
fun DialogHost(
    ctx: ExportContext,
    tree: ProjectTreeState,
    onEvent: (ModuleEvent) -> Unit,
    /** Passed on to the rename handling of the pipeline picker. */
    spec: ProjectSpec? = null,
) {
    // May be null; every lookup through it uses safe calls, so a missing workspace gives a null
    // target module and a false inWorkspace.
    val callbacks = LocalWorkspace.current
    // The ctx argument to handleRenameResult is the value captured in this composition. The
    // trailing lambda reads liveCtx.value, so it gets the newest ctx at the time it runs, even if
    // the dialog recomposed with a different one.
    val liveCtx = rememberUpdatedState(ctx)

    // The rename result is handled before renameTarget is cleared, so handleRenameResult still
    // sees the command the picker was opened for.
    tree.renameTarget?.let { cmd ->
        PipelinePicker(
            command = cmd,
            onConfirm = { name ->
                handleRenameResult(ctx, cmd, name, spec, callbacks) { liveCtx.value }
                tree.renameTarget = null
            },
            onDismiss = { tree.renameTarget = null },
            preview = { name -> if (cmd is AssetLocator.AssetDestination) {
                // asset destinations preview through the target module, when the workspace knows it
                val target = callbacks?.modules?.get(cmd.module)
                // The target is null when the module is not in the workspace map or there is no
                // workspace, and it is passed to checkFileName as is.
                checkFileName(target, cmd, name)
            } else EntryFormatter.formatCommandLabel(ctx, cmd, name) },
        )
    }

    NamingDialogs(ctx, tree, onEvent)

    // On confirm, the whole selection is cleared along with the delete request. Cancelling keeps
    // the selection, so the user can retry. For three targets the title reads "Delete 3 items?".
    tree.itemsToDelete?.let { targets ->
        ConfirmDialog(
            title = "Delete ${targets.size} items?",
            message = buildBulkDeleteMessage(ctx, targets),
            confirmText = "Delete",
            dismissText = "Cancel",
            onConfirm = {
                invokeBulkDeleteAction(ctx, targets)
                tree.selectedItems = emptySet()
                tree.itemsToDelete = null
            },
            onDismiss = { tree.itemsToDelete = null },
        )
    }

    ItemDialogs(ctx, tree)

    // The dismiss lambda handed to MovePicker clears pickerAction, which removes the picker on the
    // next composition.
    tree.pickerAction?.let { flow ->
        MovePicker(ctx, flow) { tree.pickerAction = null }
    }

    tree.usagesTarget?.let { ref ->
        UsagesPanel(ctx, ref, onEvent) { tree.usagesTarget = null }
    }

    // inWorkspace is false for any non-module node, and for any node when there is no workspace.
    tree.deleteNode?.let { node ->
        // module nodes known to the open workspace get a different confirmation message
        val inWorkspace = node is ProjectNode.ModuleNode &&
            callbacks?.modules?.containsKey(node.id) == true
        ConfirmDialog(
            title = "Delete ${node.kind}?",
            message = buildDeleteConfirmation(ctx, node, inWorkspace),
            confirmText = "Delete",
            dismissText = "Cancel",
            onConfirm = {
                invokeDeleteAction(ctx, node)
                tree.deleteNode = null
            },
            onDismiss = { tree.deleteNode = null },
        )
    }

    // Export failure.
    tree.exportError?.let { failure ->
        NoticeDialog(
            title = "Export failed",
            message = failure,
            confirmText = "OK",
            onDismiss = { tree.exportError = null },
        )
    }
}

@Composable
private fun NamingDialogs(
    ctx: ExportContext,
    tree: ProjectTreeState,
    onEvent: (ModuleEvent) -> Unit,
) {
    // Driven by a boolean rather than a nullable draft, so closing just resets the flag to false.
    if (tree.isCreatingModule) {
        NameDialog(
            onConfirm = { name ->
                ctx.api.createModule(name)
                tree.isCreatingModule = false
            },
            onDismiss = { tree.isCreatingModule = false },
            formatLabel = { name -> EntryFormatter.formatLabel(ctx, name) },
        )
    }

    // The module label comes from browserEntries and is null when the key is absent. On confirm,
    // newScenarioFolderId is read for the create call and the folder flag before both ids are
    // nulled. Moving the resets earlier would lose the folder.
    tree.newScenarioModuleId?.let { target ->
        val mod = ctx.browserEntries.firstOrNull { it.key == target }
        ValueDialog(
            mod?.label,
            onConfirm = { name ->
                val pipelineId = ctx.api.createPipeline(name, target, tree.newScenarioFolderId)
                // Mark the sub-folder the pipeline was created in.
                tree.newScenarioFolderId?.let { scenarioFolderKey(it) }?.let(tree::markSelectionFlag)
                onEvent(ModuleEvent.PipelineEvent(pipelineId))
                tree.enableVisibilityFlag("module:$target:pipelines")
                tree.newScenarioModuleId = null
                tree.newScenarioFolderId = null
            },
            onDismiss = {
                tree.newScenarioModuleId = null
                tree.newScenarioFolderId = null
            },
            formatLabel = { name ->
                EntryFormatter.formatPipelineName(ctx, target, tree.newScenarioFolderId, name)
            },
        )
    }

    // Mirrors the scenario flow without a folder: create the chain, emit ChainEvent, enable the
    // "module:<id>:chains" flag, then clear newChainModuleId.
    tree.newChainModuleId?.let { target ->
        val mod = ctx.browserEntries.firstOrNull { it.key == target }
        TextEntryField(
            mod?.label,
            onConfirm = { name ->
                val chainId = ctx.api.createChain(name, target)
                onEvent(ModuleEvent.ChainEvent(chainId))
                tree.enableVisibilityFlag("module:$target:chains")
                tree.newChainModuleId = null
            },
            onDismiss = { tree.newChainModuleId = null },
            format = { name -> EntryFormatter.formatScopedLabel(ctx, target, name) },
        )
    }
}

@Composable
private fun ItemDialogs(
    ctx: ExportContext,
    tree: ProjectTreeState,
) {
    // After creating, the module's pipelines flag is enabled and the draft's folder, if any, is
    // marked, so the new scenario can be seen in the tree.
    tree.newScenarioFolder?.let { draft ->
        InputDialog(
            title = draft.name,
            onConfirm = { name ->
                ctx.api.scenarios.create(name, draft.moduleId, draft.folder)
                tree.enableVisibilityFlag("module:${draft.moduleId}:pipelines")
                draft.folder?.let { scenarioFolderKey(it) }?.let(tree::markSelectionFlag)
                tree.newScenarioFolder = null
            },
            onDismiss = { tree.newScenarioFolder = null },
            format = { name ->
                EntryFormatter.formatScenario(ctx, draft.moduleId, draft.folder, name)
            },
        )
    }

    // A null result from createUnitFolder counts as not created, and then no parent is marked. The
    // dialog closes in both cases.
    tree.newUnitFolder?.let { draft ->
        InputDialog(
            title = draft.parentName,
            onConfirm = { name ->
                if (ctx.api.createUnitFolder(draft.parentId, draft.moduleId, name) != null) {
                    // The parent is expanded only when the folder is made and the draft has a
                    // parent.
                    draft.parentId?.let(tree::markSelectionFlag)
                }
                tree.newUnitFolder = null
            },
            onDismiss = { tree.newUnitFolder = null },
            format = { name ->
                EntryFormatter.formatUnitFolderName(ctx, draft.moduleId, draft.parentId, name)
            },
        )
    }
}

/**
 * Each branch maps one FlowAction to a FilterPicker. The add branches skip the API call when the
 * picked item has no id. The scenario move passes item.id through even when it is null.
 */
@Composable
private fun MovePicker(ctx: ExportContext, flow: FlowAction, onDismiss: () -> Unit) {
    // Every branch calls onDismiss after confirming, which clears pickerAction and closes the
    // picker.
    when (flow) {
        is FlowAction.MoveFlowToPackage -> FilterPicker(
            title = "Move unit to folder",
            items = buildList {
                // The root entry carries a null id, so choosing it passes null as the destination
                // to moveFlowsToPackage.
                add(PickerItem(null, "Root (no folder)", icon = "▤"))
                // Folders are sorted by lowercased name, so "beta" sorts before "Gamma" regardless
                // of case.
                ctx.folders.sortedBy { it.name.lowercase() }.forEach { add(PickerItem(it.id, it.name, icon = "▤")) }
            },
            onDismiss = onDismiss,
            onConfirm = { item ->
                ctx.api.moveFlowsToPackage(listOf(flow.flowId), item.id)
                onDismiss()
            },
            placeholder = "Filter folders…",
        )
        is FlowAction.AddFlowToPipeline -> FilterPicker(
            title = "Add unit to scenario",
            items = ctx.files.sortedBy { it.order }.map {
                // Scenarios are listed by their order field, and the subtitle counts units; for
                // example, a scenario holding 4 units shows "4 units".
                PickerItem(it.id, it.name, subtitle = "${it.units.size} units", icon = "⇉")
            },
            onDismiss = onDismiss,
            onConfirm = { item -> item.id?.let { ctx.api.addFlowToScenario(it, flow.flowId) }; onDismiss() },
            placeholder = "Filter scenarios…",
        )
        is FlowAction.MoveScenariosToFolder -> FilterPicker(
            title = if (flow.scenarioIds.size > 1) "Move ${flow.scenarioIds.size} scenarios to" else "Move scenario to",
            items = buildMoveDestinations(ctx, flow.moduleId),
            onDismiss = onDismiss,
            onConfirm = { item -> ctx.api.scenarios.moveToModule(flow.scenarioIds, item.id); onDismiss() },
            placeholder = "Filter folders…",
        )
        is FlowAction.AddPipelineToChain -> FilterPicker(
            title = "Add scenario to chain",
            items = ctx.chains.map {
                // Chains keep the order of ctx.chains, and the subtitle counts the scenarios each
                // chain already holds.
                PickerItem(it.id, it.name, subtitle = "${it.scenarios.size} scenarios", icon = "⛓")
            },
            onDismiss = onDismiss,
            onConfirm = { item ->
                item.id?.let { ctx.api.addPipelineToChain(it, flow.pipelineId) }
                onDismiss()
            },
            placeholder = "Filter chains…",
        )
    }
}
