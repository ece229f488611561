/*
 * Draws one module's part of the browser tree: a module row, then the Units, Scenarios and Chains
 * headers with their children, then the file browser panel. collectModuleContent takes one
 * snapshot from handler.scope, filtered by handler.focus, and renderModule passes pieces of it to
 * each section renderer. Each section's open state is a store flag keyed "module:<id>:<section>";
 * when no flag is stored, the section is open only if it has content. The sections are drawn only
 * while the store reports the module as visible. Menu and header actions send create, paste and
 * folder requests to handler.store or handler.callbacks.
 */
package app.assets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.StatusTone

object ModulePanel {
    /**
     * Builds the snapshot: packages whose moduleId matches, expanded true if any expanded entry
     * has this module, pipelines kept only if their id is in focus.activeKey, and chains kept only
     * if in focus.selectedKey.
     */
    private fun collectModuleContent(handler: ShortcutHandler, entry: BrowserEntry): Contents {
        val graph = handler.scope
        return Contents(
            packages = graph.packages.filter { it.moduleId == entry.id },
            expanded = graph.expanded.any { it.moduleId == entry.id },
            scenarios = graph.pipelinesOf(entry.id).filter { handler.focus.activeKey.contains(it.id) },
            flows = graph.chainsOf(entry.id).filter { handler.focus.selectedKey.contains(it.id) },
        )
    }

    @Composable
    fun renderModule(handler: ShortcutHandler, entry: BrowserEntry) {
        // Computed once per composition, so the badge, highlight and all three sections read the
        // same snapshot.
        val contents = collectModuleContent(handler, entry)
        // One value drives both the module row's checkbox and whether anything below the row is
        // drawn.
        val moduleOpen = handler.store.isModuleVisible(entry.id)

        ExpandablePanel(menuBuilder = { buildModuleMenu(handler, entry) }) { expanded ->
            val name       = entry.name
            // A zero count hides the badge: itemCount 0 gives null, and 3 gives "3".
            val badge      = if (contents.itemCount > 0) contents.itemCount.toString() else null
            val badgeColor = when {
                // The Attention tone appears only when the module is closed and its contents hold
                // one of handler.keys, so a hidden match still shows on the row; an open module
                // gets no tone.
                !moduleOpen && contents.containsAnyId(handler.keys) -> StatusTone.Attention
                else -> null
            }

            // The row shows when its context menu is open and when the tree drag's active key
            // equals this module's drop key.
            val look = TreeRowLook(
                contextMenuOpen = expanded,
                dropTarget = handler.store.treeDrag.activeKey == moduleDropKey(entry.id),
            )

            // The remove action flips module visibility in the store, and the checkbox callback
            // does nothing, so checked always follows moduleOpen.
            ContentNode(
                name           = name,
                count          = badge,
                countColor     = badgeColor,
                row            = look,
                checked        = moduleOpen,
                removeKey      = moduleKey(entry.id),
                modifier       = Modifier.unitRow(
                    handler, moduleDropKey(entry.id), entry.id, null,
                ),
                depth          = 0,
                kind           = KindCatalog.module,
                onRemove       = { toggleModule(handler, entry) },
                onCheckChanged = { ignoreToggle(it) },
            )
        }
        
        // A closed module shows only its row and never reads the section flags.
        if (!moduleOpen) return

        // The call order sets the on-screen order: units, scenarios, chains, then the file
        // browser.
        renderFlows(handler, entry, contents)
        renderPipelines(handler, entry, contents.scenarios)
        renderChains(handler, entry, contents.flows)
        FileBrowserScreen.renderPanel(handler, entry)
    }

    @Composable
    private fun renderFlows(handler: ShortcutHandler, entry: BrowserEntry, contents: Contents) {
        // The same key names the store flag and is passed to the menu's paste route check.
        val flowsKey = "module:${entry.id}:flows"
        // A stored flag wins. With no flag, the section opens if there are packages or an expanded
        // entry. For example, no flag, 0 packages and expanded true gives an open section.
        val flows = handler.store.flags[flowsKey] ?: (contents.packages.isNotEmpty() || contents.expanded)
        
        ExpandablePanel(menuBuilder = { newUnitMenu(handler, entry, flowsKey) }) { _ ->
            val rowKey = unitKey(entry.id)
            val modifier = Modifier.unitRow(handler, rowKey, entry.id, null)
            // Tint the row while the store points at its key.
            val background = if (handler.store.treeDrag.activeKey == rowKey) {
                ConductorChromeTokens.indigo.copy(alpha = 0.18f)
            } else {
                Color.Transparent
            }

            Box(modifier.background(background)) {
                val prefix      = "${entry.name.lowercase()}/"
                val badge       = contents.packages.size
                // The header is highlighted only while collapsed and only if some package id is in
                // handler.keys.
                val highlighted = !flows && contents.packages.any { it.id in handler.keys }

                HeaderRow(
                    title          = flowsKey,
                    label          = "Units",
                    prefix         = prefix,
                    badge          = badge,
                    checked        = flows,
                    onCheckChanged = { setModuleFlag(handler, flowsKey, flows) },
                    expanded       = highlighted,
                    onToggle       = { onAddUnit(handler, entry) },
                    depth          = 1,
                    kind           = KindCatalog.flow,
                    kindName       = TreeCategory.Units,
                )
            }
        }
        // The module's steps first, then its selected items, one level below the module.
        if (flows) {
            // Anchors are the module's items whose ids appear in focus.anchor.
            val anchors = handler.scope.itemsOf(entry.id).filter { it.id in handler.focus.anchor }
            val orphans = handler.scope.stepsOf(entry.id)
            for (orphan in orphans) renderSteps(handler, orphan, depth = 2)
            // NewItemTarget(null, entry.id) points new items at the module root rather than at a
            // parent item.
            for (anchor in anchors) renderItem(handler, anchor, depth = 2, NewItemTarget(null, entry.id))
        }
    }

    @Composable
    private fun renderPipelines(handler: ShortcutHandler, entry: BrowserEntry, pipelines: List<FileItem>) {
        val scenariosKey = "module:${entry.id}:pipelines"
        // With no stored flag, Scenarios opens only when the filtered pipeline list is non-empty.
        val scenarios = handler.store.flags[scenariosKey] ?: pipelines.isNotEmpty()

        ExpandablePanel(menuBuilder = { newScenarioMenu(handler, entry, scenariosKey) }) { _ ->
            val dragState = handler.store.scenarioDrag
            val rowKey = "scenarios:${entry.id}"
            // Bounds are tracked under rowKey, the same key that the active-key check below
            // compares.
            val modifier = Modifier.trackItemBounds(dragState, rowKey, entry.id, null)
            val background = if (dragState.activeKey == rowKey) {
                ConductorChromeTokens.indigo.copy(alpha = 0.18f)
            } else {
                Color.Transparent
            }

            Box(modifier.background(background)) {
                val prefix      = "${entry.name.lowercase()}/"
                val badge       = pipelines.size
                val highlighted = !scenarios && pipelines.any { it.id in handler.keys }

                HeaderRow(
                    title          = scenariosKey,
                    label          = "Scenarios",
                    prefix         = prefix,
                    badge          = badge,
                    checked        = scenarios,
                    onCheckChanged = { setScenarioFlag(handler, scenariosKey, scenarios) },
                    expanded       = highlighted,
                    onToggle       = { onAddScenario(handler, entry) },
                    depth          = 1,
                    kind           = KindCatalog.pipeline,
                    kindName       = TreeCategory.Scenarios,
                )
            }
        }
        
        // A collapsed Scenarios section stops here. Otherwise the handler's FolderItems draws the
        // body for this entry.
        if (!scenarios) return
        handler.FolderItems(entry)
    }

    @Composable
    private fun renderChains(handler: ShortcutHandler, entry: BrowserEntry, chains: List<ChainEntry>) {
        val processesKey = "module:${entry.id}:chains"
        // With no stored flag, Chains opens only when the filtered chain list is non-empty.
        val processes = handler.store.flags[processesKey] ?: chains.isNotEmpty()

        // Unlike Units and Scenarios, the Chains header has no drag-target Box or tint.
        ExpandablePanel(menuBuilder = { newChainMenu(handler, entry, processesKey) }) { _ ->
            val prefix      = "${entry.name.lowercase()}/"
            val badge       = chains.size
            val highlighted = !processes && chains.any { it.id in handler.keys }

            HeaderRow(
                title          = processesKey,
                label          = "Chains",
                prefix         = prefix,
                badge          = badge,
                checked        = processes,
                onCheckChanged = { setChainFlag(handler, processesKey, processes) },
                expanded       = highlighted,
                onToggle       = { onAddChain(handler, entry) },
                depth          = 1,
                kind           = KindCatalog.process,
                kindName       = TreeCategory.Chains,
            )
        }
        
        // Each chain is drawn at depth 2 and is given entry.id as its module.
        if (!processes) return
        chains.forEach { flow ->
            renderChain(handler, flow, entry.id, depth = 2)
        }
    }

    /**
     * The module row's context menu comes entirely from moduleMenu.
     */
    private fun buildModuleMenu(handler: ShortcutHandler, entry: BrowserEntry): List<MenuItem> =
        moduleMenu(handler, entry)

    /**
     * This setter and the two below it make the same store call; only the section key differs.
     */
    private fun setModuleFlag(handler: ShortcutHandler, key: String, value: Boolean) {
        handler.store.setFlag(key, value)
    }

    private fun setScenarioFlag(handler: ShortcutHandler, key: String, value: Boolean) {
        handler.store.setFlag(key, value)
    }

    private fun setChainFlag(handler: ShortcutHandler, key: String, value: Boolean) {
        handler.store.setFlag(key, value)
    }

    /**
     * Checkbox changes on the module row are discarded. Its checked state comes from
     * store.isModuleVisible.
     */
    private fun ignoreToggle(value: Boolean) {}

    /**
     * The store flips visibility, and the next composition reads the new value through
     * isModuleVisible.
     */
    private fun toggleModule(handler: ShortcutHandler, entry: BrowserEntry) {
        handler.store.toggleModule(entry.id)
    }

    private fun createUnit(handler: ShortcutHandler, entry: BrowserEntry) {
        // A null first argument with the module id creates the unit at the module root. onAddUnit
        // makes the identical call, so the header toggle and the menu item act the same.
        handler.callbacks.onNewUnit(null, entry.id)
    }

    private fun createUnitFolder(handler: ShortcutHandler, entry: BrowserEntry) {
        // The folder request targets the module root through NewItemTarget(null, entry.id).
        handler.requestNewUnitFolder(NewItemTarget(null, entry.id))
    }

    private fun onAddUnit(handler: ShortcutHandler, entry: BrowserEntry) {
        handler.callbacks.onNewUnit(null, entry.id)
    }

    private fun createScenario(handler: ShortcutHandler, entry: BrowserEntry) {
        // The module id comes first and null second. onAddScenario repeats this request for the
        // header toggle.
        handler.store.requestNewScenario(entry.id, null)
    }
    
    private fun createScenarioFolder(handler: ShortcutHandler, entry: BrowserEntry) {
        // Unlike the scenario request, the folder request also passes handler.scope.
        handler.store.requestNewScenarioFolder(handler.scope, entry.id, null)
    }
    
    private fun onAddScenario(handler: ShortcutHandler, entry: BrowserEntry) {
        handler.store.requestNewScenario(entry.id, null)
    }
    
    private fun createChain(handler: ShortcutHandler, entry: BrowserEntry) {
        // Creating a chain only records the module id in the store; onAddChain does the same.
        handler.store.setNewChainModuleId(entry.id)
    }
    
    private fun onAddChain(handler: ShortcutHandler, entry: BrowserEntry) {
        handler.store.setNewChainModuleId(entry.id)
    }

    /**
     * The menu offers create, paste into this module's Units, and a folder action through
     * onSelect. The paste item is built with handler.isRouteAt(flowsKey).
     */
    private fun newUnitMenu(handler: ShortcutHandler, entry: BrowserEntry, flowsKey: String): List<MenuItem> =
        actionItems(
            createLabel = "New unit",
            onCreate = { createUnit(handler, entry) },
            pasteItem = ClipboardActions.pasteMenuItem(
                handler, PasteTarget.Units(entry.id, null), handler.isRouteAt(flowsKey),
            ),
            onSelect = { createUnitFolder(handler, entry) },
        )

    /**
     * Same shape as the unit menu, with paste aimed at this module's Scenarios and checked against
     * scenariosKey.
     */
    private fun newScenarioMenu(handler: ShortcutHandler, entry: BrowserEntry, scenariosKey: String): List<MenuItem> =
        actionItems(
            createLabel = "New scenario",
            onCreate = { createScenario(handler, entry) },
            pasteItem = ClipboardActions.pasteMenuItem(
                handler, PasteTarget.Scenarios(entry.id, null), handler.isRouteAt(scenariosKey),
            ),
            onSelect = { createScenarioFolder(handler, entry) },
        )

    /**
     * The chain menu passes no onSelect, and its PasteTarget.Chains takes only the module id.
     */
    private fun newChainMenu(handler: ShortcutHandler, entry: BrowserEntry, processesKey: String): List<MenuItem> =
        actionItems(
            createLabel = "New chain",
            onCreate = { createChain(handler, entry) },
            pasteItem = ClipboardActions.pasteMenuItem(
                handler, PasteTarget.Chains(entry.id), handler.isRouteAt(processesKey),
            ),
        )
}
