package app.assets

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import ge.devtool.app.ui.chrome.uiId

/** Offset handed to [ProjectTreeState.ensureLineVisible] when scrolling the current line into view. */
val INDENT = 32.dp

/** Leading indent for a row at [depth]. */
fun indentForDepth(depth: Int) = (8 + depth * 20).dp

/** Scrollable project tree; handles key shortcuts and takes focus back on any press inside it. */
@Composable
fun FlowTree(shortcuts: ProjectTreeContext, scroll: ScrollState) {
    val flowState = shortcuts.store
    val focusRequester = remember { FocusRequester() }
    val density = LocalDensity.current
    // Converted once per composition so the scroll effect gets a pixel value; 32dp at density 2
    // gives 64px.
    val triggerPosPx = with(density) { INDENT.roundToPx() }

    // Keyed on the current line, so each line change cancels any unfinished scroll and starts a
    // new one.
    LaunchedEffect(flowState.treeLineIndex) {
        flowState.ensureLineVisible(scroll, triggerPosPx)
    }

    Column(
        modifier = Modifier.uiId("flows.tree")
            .fillMaxSize()
            .focusRequester(focusRequester)
            .focusable()
            // Re-grab focus on any press inside the tree, seen in the Initial pass
            // before the children get to consume it.
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    // Runs until the pointerInput coroutine is cancelled; with a Unit key that
                    // happens only when the tree leaves composition.
                    while (true) {
                        // The event is only read, never consumed, so a press still reaches the
                        // rows after focus moves to the tree.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        if (event.type == PointerEventType.Press) {
                            focusRequester.requestFocus()
                        }
                    }
                }
            }
            .onKeyEvent { shortcuts.onKeyEvent(it) }
            .verticalScroll(scroll)
            .onGloballyPositioned { coordinates ->
                flowState.setPendingScroll(coordinates.boundsInRoot().top.toInt())
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each row reports its position together with the current scroll offset.
        CompositionLocalProvider(
            LocalShortcutAction provides { name, pos ->
                flowState.updateLineOffset(name, pos, scroll.value)
            },
            // Rows reach the shared tree state and row selection through these locals.
            LocalFocusRegistry provides flowState,
            LocalFocusKeyHandler provides shortcuts::selectRow
        ) {
            TreeBody(shortcuts)
        }
    }
}

@Composable
private fun TreeBody(shortcuts: ProjectTreeContext) {
    ProjectMenu(shortcuts, shortcuts.projectSpec) {
        TreeContent(shortcuts)
    }
    Spacer(Modifier.height(40.dp))
}

@Composable
private fun TreeContent(shortcuts: ProjectTreeContext) {
    // With no items only the empty-state view shows, and it can ask for a new module; the
    // screenshots section follows in both cases.
    if (shortcuts.scope.items.isEmpty()) {
        EmptyState(shortcuts::requestNewModule)
    } else {
        shortcuts.scope.items.forEach { ModulePanel.renderModule(shortcuts, it) }
    }
    ScreenshotsSection(shortcuts)
}
