/*
 * Drives the project tree of FlowsProjectScreen through real Compose input: rows, selection,
 * keyboard shortcuts, search, drag and copy-paste, all on a small sample project. The helpers find
 * rows by content description and send keys to the node tagged flows.tree. That node has to be
 * focused first, or the key events go nowhere. The tests after the Rules marker call the tree's
 * pure functions directly: navigate, parseRoute, the handler's selection checks and the clipboard
 * rules. For these the handler is built with no-op callbacks.
 */
package app.assets

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performMultiModalInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ProjectTreeTest {
    init {
        // ShortcutPrefs keeps the open flags under the user's home.
        System.setProperty("user.home", createTempDirectory("home").toString())
    }

    /**
     * Every call uses a new temp directory, so tests never share project files even when they use
     * the same data.
     */
    private fun project(data: ProjectData = sample) = Project(createTempDirectory("project").toFile(), data)

    /**
     * The sample has one module, Core, with every kind of item. Unit u1 sits at module level and
     * u2 sits inside folder f1, which is what the collapse, drag and paste tests depend on.
     */
    private val sample = ProjectData(
        modules = listOf(BrowserEntry("m1", "Core")),
        folders = listOf(FolderEntry("f1", "Login", "m1")),
        units = listOf(FlowEntry("u1", "Open app", "m1"), FlowEntry("u2", "Sign in", "m1", folderId = "f1")),
        scenarios = listOf(FileItem("s1", "Smoke", "m1")),
        chains = listOf(ChainEntry("c1", "Nightly", "m1")),
    )

    /**
     * The selection lives outside the composition, so tests can read what the screen reported.
     * show reads it again on every recomposition and passes it back in.
     */
    private val selected = mutableStateOf<ModuleEvent?>(null)

    private fun ComposeUiTest.show(p: Project) = setContent {
        FlowsProjectScreen(p, selected.value, onTargetSelected = { selected.value = it }, onNewUnit = { _, _ -> })
    }

    private fun ComposeUiTest.row(name: String) = onNodeWithContentDescription(name)

    private fun ComposeUiTest.press(key: Key) =
        onNodeWithTag("flows.tree").apply { requestFocus() }.performKeyInput { pressKey(key) }

    private fun ComposeUiTest.ctrl(key: Key) =
        onNodeWithTag("flows.tree").apply { requestFocus() }.performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(key) } }

    /**
     * Ctrl stays held for the whole mouse click, so the click counts as a Ctrl-click and adds to
     * the selection instead of replacing it.
     */
    private fun ComposeUiTest.ctrlClick(name: String) = row(name).performMultiModalInput {
        key { keyDown(Key.CtrlLeft) }
        mouse { click() }
        key { keyUp(Key.CtrlLeft) }
    }

    @Test
    fun showsModulesSectionsAndItems() = runComposeUiTest {
        show(project())
        // Units, Scenarios and Chains are the section headers under the module. Login is a folder
        // in Units.
        for (name in listOf("Core", "Units", "Login", "Open app", "Scenarios", "Smoke", "Chains", "Nightly")) {
            onNodeWithText(name).assertExists()
        }
        // The folder starts collapsed.
        onNodeWithText("Sign in").assertDoesNotExist()
    }

    @Test
    fun showsTheEmptyState() = runComposeUiTest {
        show(project(ProjectData()))
        onNodeWithText("No modules yet").assertExists()
    }

    @Test
    fun anExpandedFolderStaysOpenAfterARestart() {
        runComposeUiTest {
            show(project())
            row("Login").performClick()
            press(Key.DirectionRight)
            onNodeWithText("Sign in").assertExists()
            // The test waits until the expanded flag has been written to the prefs before the
            // first composition is torn down, otherwise the restart could load nothing.
            waitUntil { ShortcutPrefs.load().selectionFlags().isNotEmpty() }
        }
        runComposeUiTest {
            show(project())
            onNodeWithText("Sign in").assertExists()
        }
    }

    @Test
    fun arrowKeysMoveTheCursor() = runComposeUiTest {
        show(project())
        row("Open app").performClick()
        press(Key.DirectionUp)
        row("Login").assertIsSelected()
        press(Key.MoveHome)
        row("Core").assertIsSelected()
        press(Key.MoveEnd)
        row("Nightly").assertIsSelected()
    }

    @Test
    fun clickSelectsAndCtrlClickAddsToTheSelection() = runComposeUiTest {
        val p = project()
        show(p)
        row("Smoke").performClick()
        // A plain click on a scenario reports a PipelineEvent with the scenario's id.
        assertEquals(ModuleEvent.PipelineEvent("s1"), selected.value)
        row("Smoke").assertIsSelected()
        ctrlClick("Open app")
        ctrlClick("Smoke")
        // After the two Ctrl-clicks both Open app and Smoke are selected. The two-item prompt and
        // the deletion of u1 and of every scenario show this.
        press(Key.Delete)
        onNodeWithText("Delete 2 items?").assertExists()
        onNodeWithText("Delete").performClick()
        assertTrue(p.flows.none { it.id == "u1" } && p.files.isEmpty())
    }

    @Test
    fun deleteKeyAsksThenDeletesTheRowAtTheCursor() = runComposeUiTest {
        val p = project()
        show(p)
        row("Open app").performClick()
        press(Key.Delete)
        onNodeWithText("\"Open app\" will be deleted.", substring = true).assertExists()
        onNodeWithText("Delete").performClick()
        waitForIdle()
        assertNull(p.flow("u1"))
        onNodeWithText("Open app").assertDoesNotExist()
        // Ctrl+Z undoes the delete, and the row comes back in the tree.
        ctrl(Key.Z)
        onNodeWithText("Open app").assertExists()
    }

    @Test
    fun f6MovesShiftF6RenamesAltF7FindsUsages() {
        // Each key combination runs in its own Compose test, so a dialog left open by one cannot
        // catch the next key.
        for ((modifier, key, title) in listOf(
            Triple(null, Key.F6, "Move unit to folder"),
            Triple(Key.ShiftLeft, Key.F6, "Rename unit"),
            Triple(Key.AltLeft, Key.F7, "Usages"),
        )) runComposeUiTest {
            show(project())
            row("Open app").performClick()
            onNodeWithTag("flows.tree").apply { requestFocus() }.performKeyInput {
                if (modifier == null) pressKey(key) else withKeyDown(modifier) { pressKey(key) }
            }
            // The match is case-insensitive and on a substring, and onFirst allows the title to
            // appear in more than one node.
            onAllNodesWithText(title, substring = true, ignoreCase = true).onFirst().assertExists()
        }
    }

    @Test
    fun searchKeepsOnlyMatchingRows() = runComposeUiTest {
        show(project())
        onNodeWithContentDescription("Search project").performClick()
        // Lowercase smo keeps Smoke, so the filter ignores case, and rows that do not match are
        // removed rather than dimmed.
        onNodeWithContentDescription("Filter flows…").performTextInput("smo")
        onNodeWithText("Smoke").assertExists()
        onNodeWithText("Open app").assertDoesNotExist()
        onNodeWithText("Nightly").assertDoesNotExist()
    }

    @Test
    fun draggingAUnitOntoAFolderMovesIt() = runComposeUiTest {
        val p = project()
        show(p)
        // Start and end are measured in root coordinates. The pointer then moves in ten equal
        // steps, so the drag is seen as a move and not as one jump.
        val from = row("Open app").fetchSemanticsNode().boundsInRoot.center
        val to = row("Login").fetchSemanticsNode().boundsInRoot.center
        row("Open app").performMouseInput {
            moveTo(center)
            press()
            repeat(10) { moveBy((to - from) / 10f) }
            release()
        }
        waitForIdle()
        assertEquals("f1", p.flow("u1")?.folderId)
    }

    @Test
    fun copyAndPasteAUnitIntoAFolder() = runComposeUiTest {
        val p = project()
        show(p)
        row("Open app").performClick()
        ctrl(Key.C)
        row("Login").performClick()
        ctrl(Key.V)
        waitForIdle()
        assertTrue(p.flows.any { it.folderId == "f1" && it.name == "Open app" })
        // The paste adds a copy inside f1 and keeps the original, so the project goes from two
        // units to three.
        assertEquals(3, p.flows.size)
    }

    // Rules

    private fun handler(p: Project, state: ProjectTreeState = ProjectTreeState(ProjectTreeConfig(emptyMap(), emptyMap()))) =
        ShortcutHandler(
            p, state, null, ShortcutCallbacks({}, { _, _ -> }, {}, { false }, { false }, {}, {}),
            buildTreeModel(p, ""), null, {}, emptySet(), emptySet(), null, null,
        )

    /**
     * A NavRow holds an id, a depth and an expansion flag; the test uses true for the open module,
     * false for the closed folder and null for the unit.
     */
    private val rows = listOf(NavRow("module:m1", 0, true), NavRow("pkg:f1", 2, false), NavRow("flow:u1", 2, null))

    @Test
    fun navigateStopsAtTheEndsAndOpensOrClimbs() {
        // Down on the last row stays put, and Down from an id that is not in the list goes to the
        // first row.
        assertEquals(RouteAction.None, navigate(rows, "flow:u1", Key.DirectionDown))
        assertEquals(RouteAction.Go("module:m1"), navigate(rows, "nothing", Key.DirectionDown))
        assertEquals(RouteAction.Toggle("pkg:f1"), navigate(rows, "pkg:f1", Key.DirectionRight))
        assertEquals(RouteAction.Toggle("module:m1"), navigate(rows, "module:m1", Key.DirectionLeft))
        // Left on the unit at depth 2 goes to module:m1 at depth 0, not to pkg:f1, which sits at
        // the same depth.
        assertEquals(RouteAction.Go("module:m1"), navigate(rows, "flow:u1", Key.DirectionLeft))
        assertEquals(RouteAction.None, navigate(emptyList(), null, Key.DirectionUp))
    }

    @Test
    fun parseRouteSplitsOnTheFirstColonOnly() {
        val h = handler(project())
        // The kind is split off at the first colon, and the colons inside the path survive: module
        // core, path img/a:b.png.
        h.store.selectedRoute = "asset:core:img/a:b.png"
        assertEquals(AssetLocator.AssetDestination("core", "img/a:b.png"), parseRoute(h).options)
        h.store.selectedRoute = "module:m1:flows"
        // A module route yields no path, even when more text follows the id.
        assertNull(parseRoute(h).path)
        h.store.selectedRoute = "chain:c1"
        assertEquals(ModuleEvent.ChainEvent("c1"), parseRoute(h).target)
    }

    @Test
    fun isRouteAtIsFalseWhileItemsAreMultiSelected() {
        val h = handler(project())
        h.selectRow("flow:u1")
        assertTrue(h.isRouteAt("flow:u1"))
        // Toggling the item adds it to the multi-selection, and from then on isRouteAt reports
        // false even for the row that is still the route.
        h.store.toggleSelectedItem(ItemRef.FlowRef("u1"))
        assertFalse(h.isRouteAt("flow:u1"))
    }

    @Test
    fun pruneForPasteDropsItemsInsideCopiedFolders() {
        // f2 is nested in f1 and u2 lives in f1. Copying f1 already brings both along, so pruning
        // keeps only u1 and f1.
        val p = project(sample.copy(folders = sample.folders + FolderEntry("f2", "Deep", "m1", parentId = "f1")))
        val pruned = ClipboardActions.pruneForPaste(handler(p), Scope.Units(listOf("u1", "u2"), listOf("f1", "f2"), false))
        assertEquals(Scope.Units(listOf("u1"), listOf("f1"), false), pruned)
    }

    @Test
    fun canPasteNeedsContentOfTheTargetsKind() {
        val h = handler(project())
        // With an empty clipboard nothing can be pasted. A scenario clipboard can go onto the
        // module but not into the Chains section.
        assertFalse(ClipboardActions.canPaste(h, PasteTarget.Units("m1", null)))
        h.store.clipboard = Scope.Scenarios(listOf("s1"), isCut = false)
        assertFalse(ClipboardActions.canPaste(h, PasteTarget.Chains("m1")))
        assertTrue(ClipboardActions.canPaste(h, PasteTarget.Module("m1")))
        // Assets need the asset workspace.
        assertFalse(ClipboardActions.canPaste(h, PasteTarget.Assets("m1")))
    }
}
