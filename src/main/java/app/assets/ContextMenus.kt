/*
 * Builds the right-click menus for the project tree's multi-selection, chains, flows, modules,
 * folders and pipelines as lists of MenuAction and DividerMenuItem entries. Each single-item menu
 * derives a "kind:id" key, asks isRouteAt whether that item is the current route, and uses the
 * answer to decide whether shortcut labels appear. The same key is passed to
 * ClipboardActions.buildMenuItems, which supplies the clipboard entries placed between the item's
 * own blocks. Clicking an entry does little work itself: it either sets a pending target on
 * handler.store (rename, delete, usages, picker) or calls a callback on handler.scope.actions,
 * handler.callbacks or the workspace.
 */
package app.assets

import app.assets.MenuEntry.DividerMenuItem
import app.assets.MenuEntry.MenuAction
import ge.devtool.app.ui.chrome.ConductorIcons

/**
 * Clipboard entries here always carry shortcut labels. The divider is added only when there are
 * clipboard entries, so an empty clipboard set leaves Delete as the only entry with nothing above
 * it.
 */
fun selectionMenu(handler: ShortcutHandler, key: String): List<MenuEntry> = buildList {
    // The size is read when the menu is built, so with 3 selected items the label reads "Delete 3
    // items…" even if the selection changes while the menu is open.
    val sel = handler.store.selectedItems
    val common = ClipboardActions.buildMenuItems(handler, key, shortcuts = true, resolvePaste = false)
    if (common.isNotEmpty()) { addAll(common); add(DividerMenuItem) }
    add(deleteItem("Delete ${sel.size} items…", ShortcutLabels.deleteLabel, handler.store::askToDeleteSelection))
}

/**
 * The "New" submenu targets the chain's folderPath and falls back to target.moduleId when that is
 * null. If the resulting module is null, newChainMenu shows the Chain entry disabled.
 */
fun chainMenu(handler: ShortcutHandler, c: ChainEntry, target: NewItemTarget): List<MenuEntry> {
    val a = handler.scope.actions
    val s = handler.store
    // When this is false, valueIfTrue turns the Alt+F7, Shift+F6 and Delete labels into null, so
    // the entries keep working but show no shortcut.
    val sel = isRouteAt(handler, "chain:${c.id}")
    return listOf(
        MenuAction("Run", ConductorIcons.play, primary = true) { runChain(a, c) },
        DividerMenuItem,
        newChainMenu(handler, c.folderPath ?: target.moduleId),
        DividerMenuItem,
    ) + ClipboardActions.buildMenuItems(handler, "chain:${c.id}", sel, resolvePaste = false) + listOfNotNull(
        DividerMenuItem,
        findUsagesAction(valueIfTrue(sel, ShortcutLabels.altF7Label)) { findChainUsages(s, c) },
        renameItem(valueIfTrue(sel, ShortcutLabels.shiftF6Label)) { renameChain(s, c) },
        DividerMenuItem,
        pinItem(handler.callbacks.isChainPinned(c.id)) { toggleChainPin(handler, c) },
        MenuAction("Export…", ConductorIcons.export) { exportChain(a, c) },
        DividerMenuItem,
        deleteItem(shortcut = valueIfTrue(sel, ShortcutLabels.deleteLabel)) { deleteChain(s, c) },
    )
}

/**
 * Unlike the chain menu, the "New" submenu here creates units in the given target rather than a
 * chain. The Move entry uses the literal label "F6" instead of a ShortcutLabels value.
 */
fun flowMenu(handler: ShortcutHandler, f: FlowEntry, target: NewItemTarget): List<MenuEntry> {
    val a = handler.scope.actions
    val s = handler.store
    // The same "flow:id" key drives both the route check and the clipboard entries, so both refer
    // to one item.
    val sel = isRouteAt(handler, "flow:${f.id}")
    return listOf(
        MenuAction("Open in new tab", ConductorIcons.openTab) { openFlow(handler, f) },
        MenuAction("Run", ConductorIcons.play, primary = true) { runFlow(a, f) },
        DividerMenuItem,
        newUnitMenu(handler, target),
        DividerMenuItem,
    ) + ClipboardActions.buildMenuItems(handler, "flow:${f.id}", sel, resolvePaste = false) + listOfNotNull(
        DividerMenuItem,
        findUsagesAction(valueIfTrue(sel, ShortcutLabels.altF7Label)) { findFlowUsages(s, f) },
        renameItem(valueIfTrue(sel, ShortcutLabels.shiftF6Label)) { renameFlow(s, f) },
        moveItem(shortcut = valueIfTrue(sel, "F6")) { moveFlowToFolder(s, f) },
        DividerMenuItem,
        MenuAction("Add to scenario…", ConductorIcons.pipeline, enabled = handler.scope.scenarios.isNotEmpty()) { addFlowToScenario(s, f) },
        DividerMenuItem,
        deleteItem(shortcut = valueIfTrue(sel, ShortcutLabels.deleteLabel)) { deleteFlow(s, f) },
    )
}

/**
 * No Run, find-usages or export entries are built for modules; only create, paste, rename and
 * delete.
 */
fun moduleMenu(handler: ShortcutHandler, a: BrowserEntry): List<MenuEntry> {
    // Module menus offer only paste, not the full clipboard set, with the module itself as the
    // paste target.
    val sel = isRouteAt(handler, moduleKey(a.id))
    // The "New" submenu receives the module id as its key, so units, scenarios and chains created
    // from it go into this module.
    return listOf(
        newMenu(handler, a.id),
        DividerMenuItem,
        ClipboardActions.pasteMenuItem(handler, PasteTarget.Module(a.id), sel),
        DividerMenuItem,
        renameItem(valueIfTrue(sel, ShortcutLabels.shiftF6Label)) { renameModule(handler, a) },
        DividerMenuItem,
        deleteItem(shortcut = valueIfTrue(sel, ShortcutLabels.deleteLabel)) { deleteModule(handler, a) },
    )
}

/**
 * New units and subfolders are aimed at this folder inside its module. packageKey(folder.id)
 * serves as both the route key and the clipboard key.
 */
fun folderMenu(handler: ShortcutHandler, folder: FolderEntry): List<MenuEntry> {
    val sel = isRouteAt(handler, packageKey(folder.id))
    return listOf(
        newUnitMenu(handler, NewItemTarget(folder.id, folder.moduleId)),
        DividerMenuItem,
    ) + ClipboardActions.buildMenuItems(handler, packageKey(folder.id), sel, resolvePaste = false) + listOfNotNull(
        DividerMenuItem,
        renameItem(valueIfTrue(sel, ShortcutLabels.shiftF6Label)) { renameFolder(handler, folder) },
        DividerMenuItem,
        deleteItem(shortcut = valueIfTrue(sel, ShortcutLabels.deleteLabel)) { deleteFolder(handler, folder) },
    )
}

/**
 * Moving is delegated to handler.moveToFolderAction with a one-element id list in the pipeline's
 * module. "Add to chain…" stays visible but is disabled while scope.chains is empty.
 */
fun pipelineMenu(handler: ShortcutHandler, p: FileItem, target: NewItemTarget): List<MenuEntry> {
    val a = handler.scope.actions
    val s = handler.store
    val sel = isRouteAt(handler, "pipeline:${p.id}")
    // Unlike the other item menus, the leading block also goes through listOfNotNull. New scenarios
    // and folders go into the pipeline's module and folder.
    return listOfNotNull(
        MenuAction("Run", ConductorIcons.play, primary = true) { runPipeline(a, p) },
        DividerMenuItem,
        newScenarioMenu(handler, p.moduleId, p.folderPath),
        DividerMenuItem,
    ) + ClipboardActions.buildMenuItems(handler, "pipeline:${p.id}", sel, resolvePaste = false) + listOfNotNull(
        DividerMenuItem,
        findUsagesAction(valueIfTrue(sel, ShortcutLabels.altF7Label)) { findPipelineUsages(s, p) },
        renameItem(valueIfTrue(sel, ShortcutLabels.shiftF6Label)) { renamePipeline(s, p) },
        handler.moveToFolderAction(listOf(p.id), p.moduleId, sel),
        DividerMenuItem,
        MenuAction("Add to chain…", ConductorIcons.chain, enabled = handler.scope.chains.isNotEmpty()) { addPipelineToChain(s, p) },
        pinItem(handler.callbacks.isPipelinePinned(p.id)) { togglePipelinePin(handler, p) },
        MenuAction("Export…", ConductorIcons.export) { exportPipeline(a, p) },
        DividerMenuItem,
        deleteItem(shortcut = valueIfTrue(sel, ShortcutLabels.deleteLabel)) { deletePipeline(s, p) },
    )
}

/**
 * The create entry is always first and primary. "New folder" appears only when onSelect is given,
 * and paste only when pasteItem is given, preceded by a divider. With both null the result is a
 * single entry.
 */
fun actionItems(createLabel: String, onCreate: () -> Unit,
    pasteItem: MenuAction? = null, onSelect: (() -> Unit)? = null): List<MenuEntry> = buildList {
    add(MenuAction(createLabel, ConductorIcons.plus, primary = true, onClick = onCreate))
    onSelect?.let { add(MenuAction("New folder", ConductorIcons.folder, onClick = it)) }
    pasteItem?.let { add(DividerMenuItem); add(it) }
}

/**
 * The "Assets folder" entry appears only when handler.workspace is non-null. It is disabled once
 * moduleAssets already holds this key, so each module gets at most one assets folder from this
 * menu.
 */
private fun newMenu(handler: ShortcutHandler, key: String): MenuAction {
    // The Unit, Scenario and Chain children all pass the key straight through as a module id;
    // Scenario is requested with a null folder.
    val w = handler.workspace
    return MenuAction(
        label = "New", icon = ConductorIcons.plus,
        children = listOfNotNull(
            MenuAction("Unit", ConductorIcons.flow) { createUnitIn(handler, key) },
            MenuAction("Scenario", ConductorIcons.pipeline) { createScenarioIn(handler, key) },
            MenuAction("Chain", ConductorIcons.chain) { createChainIn(handler, key) },
            w?.let { MenuAction("Assets folder", ConductorIcons.assetsFolder, enabled = !it.moduleAssets.containsKey(key)) { createAssetsFolder(it, key, handler) } },
        ),
    )
}

/**
 * folderId is passed unchanged to both children. pipelineMenu supplies the pipeline's own
 * folderPath, so new scenarios and folders land beside that pipeline.
 */
fun newScenarioMenu(handler: ShortcutHandler, moduleId: String, folderId: String?): MenuAction = MenuAction(
    label = "New", icon = ConductorIcons.plus,
    children = listOf(
        MenuAction("Scenario", ConductorIcons.pipeline) { createScenario(handler, moduleId, folderId) },
        MenuAction("Folder", ConductorIcons.folder) { createScenarioFolder(handler, moduleId, folderId) },
    ),
)

/**
 * Label and icon reflect the pin state read when the menu is built. The click only toggles, so the
 * next build shows the opposite wording.
 */
private fun pinItem(pinned: Boolean, onPin: () -> Unit) = MenuAction(
    label = if (pinned) "Unpin from home" else "Pin to home",
    icon = if (pinned) ConductorIcons.unpin else ConductorIcons.pin,
    onClick = onPin,
)

/**
 * Chain creation is disabled when module is null, although createChain itself accepts a null id.
 */
private fun newChainMenu(handler: ShortcutHandler, module: String?): MenuAction = MenuAction(
    label = "New", icon = ConductorIcons.plus,
    children = listOf(
        MenuAction("Chain", ConductorIcons.chain, enabled = module != null) { createChain(handler, module) },
    ),
)

/**
 * The "⌘N" label is fixed and shown whatever the current route is, unlike the route-gated labels
 * elsewhere.
 */
private fun newUnitMenu(handler: ShortcutHandler, target: NewItemTarget): MenuAction = MenuAction(
    label = "New", icon = ConductorIcons.plus,
    children = listOf(
        MenuAction("Unit", ConductorIcons.flow, shortcut = "⌘N") { createUnit(handler, target) },
        MenuAction("Folder", ConductorIcons.folder) { createUnitFolder(handler, target) },
    ),
)

/**
 * The shortcut is nullable so callers can pass valueIfTrue results and hide the label.
 */
fun renameItem(shortcut: String?, onRename: () -> Unit) = MenuAction("Rename…", ConductorIcons.edit, shortcut = shortcut, onClick = onRename)
/**
 * label defaults to "Move to folder…"; shortcut has no default and must always be given, even as
 * null.
 */
fun moveItem(label: String = "Move to folder…", shortcut: String?, onMove: () -> Unit) = MenuAction(label, ConductorIcons.move, shortcut = shortcut, onClick = onMove)
/**
 * danger = true marks every delete entry from this helper, including the multi-selection one.
 */
fun deleteItem(label: String = "Delete…", shortcut: String?, onDelete: () -> Unit) =
    MenuAction(label, ConductorIcons.trash, shortcut = shortcut, danger = true, onClick = onDelete)

// Shortcut labels are only shown for the item that is the current route.
fun valueIfTrue(flag: Boolean, key: String): String? = if (flag) key else null

// === Actions ===

private fun createUnit(handler: ShortcutHandler, target: NewItemTarget) { handler.requestNewUnit(target) }
private fun createUnitFolder(handler: ShortcutHandler, target: NewItemTarget) { handler.requestNewUnitFolder(target) }
/**
 * Only records the module id on the store; nothing is created in this call, and createChainIn does
 * the same.
 */
private fun createChain(handler: ShortcutHandler, moduleId: String?) { handler.store.setNewChainModuleId(moduleId) }
/**
 * Passes null as the first argument with only the module id, unlike createUnit, which sends a full
 * NewItemTarget through the handler.
 */
private fun createUnitIn(handler: ShortcutHandler, moduleId: String) { handler.callbacks.onNewUnit(null, moduleId) }
private fun createScenarioIn(handler: ShortcutHandler, moduleId: String) { handler.store.requestNewScenario(moduleId, null) }
private fun createChainIn(handler: ShortcutHandler, moduleId: String) { handler.store.setNewChainModuleId(moduleId) }
/**
 * The workspace creates the folder first, then the store's visibility flag for
 * moduleAssetsKey(moduleId) is switched on.
 */
private fun createAssetsFolder(w: WorkspaceCallbacks, moduleId: String, handler: ShortcutHandler) { w.createAssetsFolder(moduleId); handler.store.enableVisibilityFlag(moduleAssetsKey(moduleId)) }
private fun createScenario(handler: ShortcutHandler, moduleId: String, folderId: String?) { handler.store.requestNewScenario(moduleId, folderId) }
/**
 * Unlike requestNewScenario, this request also hands over handler.scope.
 */
private fun createScenarioFolder(handler: ShortcutHandler, moduleId: String, folderId: String?) { handler.store.requestNewScenarioFolder(handler.scope, moduleId, folderId) }

/**
 * Opening goes through handler.callbacks by id, while running goes through the scope's
 * ActionCallbacks.
 */
private fun openFlow(handler: ShortcutHandler, f: FlowEntry) { handler.callbacks.onOpen(f.id) }
private fun runFlow(a: ActionCallbacks, f: FlowEntry) { a.runFlow(f.id) }
private fun findFlowUsages(s: ProjectTreeState, f: FlowEntry) { s.setUsagesTarget(UnitKey.UnitRef(f.id, f.name)) }
private fun renameFlow(s: ProjectTreeState, f: FlowEntry) { s.setRenameTarget(AssetLocator.FlowRename(f.id, f.name)) }
/**
 * Moving and adding to a scenario both use setPickerAction and differ only in the FlowAction
 * variant they store.
 */
private fun moveFlowToFolder(s: ProjectTreeState, f: FlowEntry) { s.setPickerAction(FlowAction.MoveFlowToPackage(f.id)) }
private fun addFlowToScenario(s: ProjectTreeState, f: FlowEntry) { s.setPickerAction(FlowAction.AddFlowToPipeline(f.id)) }
/**
 * Deletion only records a FlowNode with id and name on the state; no delete happens here.
 */
private fun deleteFlow(s: ProjectTreeState, f: FlowEntry) { s.setDeleteNode(ProjectNode.FlowNode(f.id, f.name)) }

private fun runPipeline(a: ActionCallbacks, p: FileItem) { a.runPipeline(p.id) }
/**
 * Usages for a pipeline are requested with a UnitKey.ModuleKey built from its id and name.
 */
private fun findPipelineUsages(s: ProjectTreeState, p: FileItem) { s.setUsagesTarget(UnitKey.ModuleKey(p.id, p.name)) }
private fun renamePipeline(s: ProjectTreeState, p: FileItem) { s.setRenameTarget(AssetLocator.PipelineRename(p.id, p.name)) }
private fun addPipelineToChain(s: ProjectTreeState, p: FileItem) { s.setPickerAction(FlowAction.AddPipelineToChain(p.id)) }
private fun togglePipelinePin(handler: ShortcutHandler, p: FileItem) { handler.callbacks.onTogglePipelinePin(p.id) }
/**
 * The value returned by exportPipeline is passed to notifyExportResult together with the item name
 * and the title "Export scenario", matching the menu's scenario wording.
 */
private fun exportPipeline(a: ActionCallbacks, p: FileItem) { notifyExportResult(a.exportPipeline(p.id), p.name, "Export scenario") }
private fun deletePipeline(s: ProjectTreeState, p: FileItem) { s.setDeleteNode(ProjectNode.PipelineNode(p.id, p.name)) }

private fun runChain(a: ActionCallbacks, c: ChainEntry) { a.runChain(c.id) }
/**
 * Chain usages are keyed with UnitKey.PackageKey rather than a chain-specific variant.
 */
private fun findChainUsages(s: ProjectTreeState, c: ChainEntry) { s.setUsagesTarget(UnitKey.PackageKey(c.id, c.name)) }
private fun renameChain(s: ProjectTreeState, c: ChainEntry) { s.setRenameTarget(AssetLocator.ChainRename(c.id, c.name)) }
private fun toggleChainPin(handler: ShortcutHandler, c: ChainEntry) { handler.callbacks.onToggleChainPin(c.id) }
/**
 * Same flow as exportPipeline, with the title "Export chain".
 */
private fun exportChain(a: ActionCallbacks, c: ChainEntry) { notifyExportResult(a.exportChain(c.id), c.name, "Export chain") }
private fun deleteChain(s: ProjectTreeState, c: ChainEntry) { s.setDeleteNode(ProjectNode.ChainNode(c.id, c.name)) }

/**
 * Folder and module actions take the whole handler and reach the state through handler.store
 * instead of receiving ProjectTreeState directly.
 */
private fun renameFolder(handler: ShortcutHandler, folder: FolderEntry) { handler.store.setRenameTarget(AssetLocator.FolderRename(folder.id, folder.name)) }
private fun deleteFolder(handler: ShortcutHandler, folder: FolderEntry) { handler.store.setDeleteNode(ProjectNode.PackageNode(folder.id, folder.name)) }
private fun renameModule(handler: ShortcutHandler, a: BrowserEntry) { handler.store.setRenameTarget(AssetLocator.ModuleRename(a.id, a.name)) }
/**
 * Module deletion records a ModuleNode, the same pending-delete pattern as the other item kinds.
 */
private fun deleteModule(handler: ShortcutHandler, a: BrowserEntry) { handler.store.setDeleteNode(ProjectNode.ModuleNode(a.id, a.name)) }
