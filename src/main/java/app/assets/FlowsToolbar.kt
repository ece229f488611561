package app.assets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconButton
import ge.devtool.app.ui.chrome.uiId
import kotlinx.coroutines.launch

/**
 * Toolbar row for the navigator panel. One 18dp chrome `IconButton` per action; the menus
 * open a `uiId`-tagged dropdown anchored at their button.
 *
 * - Reveal: reveals the current selection in the tree via [onFocusToggle].
 * - New menu (`flows.newMenu`): "New module", and "New unit" (calls [onNewModule] with
 *   nulls) once the project has modules.
 * - Search toggle: highlighted while search is enabled; click toggles it.
 * - Project options menu (`flows.optionsMenu`): "Export project…", "Config…".
 * - Collapse: shown only when [onCollapse] is given.
 */
@Composable
fun ProjectPanelToolbar(
    project: Project,
    state: ProjectTreeState,
    isRevealed: Boolean,
    onFocusToggle: () -> Unit,
    onNewModule: (String?, String?) -> Unit,
    onCollapse: (() -> Unit)?
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(
            onClick = onFocusToggle,
            tooltip = "Reveal current selection in tree",
            size = 18.dp
        ) {
            // The tint only reflects isRevealed, which the caller owns. Clicking calls
            // onFocusToggle and changes no state here.
            val revealTint = when (isRevealed) {
                true -> ConductorChromeTokens.TextDim
                false -> ConductorChromeTokens.TextFaint
            }
            Icon(
                ConductorIcons.reveal(),
                size = 12.dp,
                tint = revealTint
            )
        }

        NewMenu(
            project = project,
            state = state,
            onNewModule = onNewModule
        )

        IconButton(
            onClick = state::toggleSearchEnabled,
            tooltip = "Search project",
            size = 18.dp
        ) {
            val tint = when (state.isSearchEnabled()) {
                true -> ConductorChromeTokens.Indigo
                false -> ConductorChromeTokens.TextDim
            }
            Icon(
                ConductorIcons.search,
                size = 12.dp,
                tint = tint
            )
        }

        OptionsMenu(
            project = project,
            state = state
        )

        // With no collapse handler, the button is left out entirely instead of being shown
        // disabled.
        if (onCollapse != null) {
            IconButton(
                onClick = onCollapse,
                tooltip = "Collapse project panel",
                size = 18.dp
            ) {
                ChromeIconButtons.leadingIconContent()
            }
        }
    }
}

@Composable
private fun NewMenu(
    project: Project,
    state: ProjectTreeState,
    onNewModule: (String?, String?) -> Unit
) {
    // The entries are rebuilt on every composition, so "New unit" appears or disappears as the
    // project's module list changes.
    val entries = buildList<MenuEntry> {
        add(
            MenuEntry.MenuAction(
                label = "New module",
                icon = ConductorIcons.module,
                primary = true,
                onClick = { state.setCreatingModule(true) }
            )
        )
        // "New unit" is only offered once the project has at least one module.
        if (project.modules().isNotEmpty()) {
            add(
                MenuEntry.MenuAction(
                    label = "New unit",
                    icon = ConductorIcons.flow,
                    shortcut = "⌘N",
                    onClick = {
                        onNewModule(null, null)
                    }
                )
            )
        }
    }

    MenuContainer(
        entries = entries,
        modifier = Modifier.uiId("flows.newMenu"),
        buttonContent = { onClick -> ChromeIconButtons.newButtonContent(onClick) }
    )
}

@Composable
private fun OptionsMenu(
    project: Project,
    state: ProjectTreeState
) {
    // Remembered so the config screen stays shown across recompositions until its onClose clears
    // the flag.
    var showProjectConfigScreen by remember { mutableStateOf(false) }
    // The export runs in a scope tied to this composable, so it is cancelled if the options menu
    // leaves composition before the export finishes.
    val scope = rememberCoroutineScope()

    if (showProjectConfigScreen) {
        ProjectConfigDialog(
            ctx = project,
            onClose = { showProjectConfigScreen = false }
        )
    }

    val entries = listOf(
        MenuEntry.MenuAction(
            label = "Export project…",
            icon = ConductorIcons.export,
            onClick = {
                scope.launch {
                    val error = exportProject(project)
                    // A null result from exportProject leaves the tree state's export error
                    // unchanged.
                    if (error != null) {
                        state.setExportError(error)
                    }
                }
            }
        ),
        MenuEntry.MenuAction(
            label = "Config…",
            icon = ConductorIcons.config(),
            onClick = { showProjectConfigScreen = true }
        )
    )

    MenuContainer(
        entries = entries,
        modifier = Modifier.uiId("flows.optionsMenu"),
        buttonContent = { onClick ->
            ChromeIconButtons.projectOptionsButtonContent(onClick)
        }
    )
}

/** Shared anchored-[DropdownMenu] shell for toolbar menu buttons. */
@Composable
private fun MenuContainer(
    entries: List<MenuEntry>,
    modifier: Modifier,
    buttonContent: @Composable (() -> Unit) -> Unit
) {
    // Open state is local to each menu, so the New and Options menus open and close independently.
    // The dropdown is composed only while this is true, and onDismiss is the only place that
    // closes it.
    var open by remember { mutableStateOf(false) }
    // IntOffset takes pixels, so the 22dp offset is converted with the current density. At density
    // 2.0 it becomes 44px.
    val density = LocalDensity.current
    // Shift the dropdown 22dp down so it opens below the trigger button.
    val dropdownOffset = IntOffset(0, with(density) { 22.dp.roundToPx() })
    Box(
        contentAlignment = Alignment.TopStart
    ) {
        // The button is given a callback that only opens the menu. It never closes it.
        buttonContent { open = true }
        if (open) {
            DropdownMenu(
                entries = entries,
                offset = dropdownOffset,
                onDismiss = { open = false },
                modifier = modifier
            )
        }
    }
}
