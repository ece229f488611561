/*
 * Tests context menus and folding in the project tree, on two modules, Core and Shop, with
 * scenarios of different statuses and one scenario folder. Menus are opened with a right click and
 * checked by their entry texts. Drags move the mouse in steps between the centres of two rows and
 * then wait for idle before the project data is read. The opened field records which unit the
 * screen asked to open.
 */
package app.assets

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performMultiModalInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** The rows' context menus, the section and module rows, and dragging scenarios. */
@OptIn(ExperimentalTestApi::class)
class TreeMenuTest {
    init {
        // Points the prefs at a fresh temp home for each test instance, so saved open flags never
        // leak between runs.
        System.setProperty("user.home", createTempDirectory("home").toString())
    }

    /**
     * Smoke, Refund and the folder Nightly runs all belong to Core. Pay lives in Shop and is
     * FLAGGED, and the drop and bulk-move tests rely on this split.
     */
    private fun project(chains: List<ChainEntry> = emptyList()) = Project(
        createTempDirectory("project").toFile(),
        ProjectData(
            modules = listOf(BrowserEntry("m1", "Core"), BrowserEntry("m2", "Shop")),
            units = listOf(FlowEntry("u1", "Open app", "m1")),
            scenarios = listOf(FileItem("s1", "Smoke", "m1"), FileItem("s2", "Refund", "m1"), FileItem("s3", "Pay", "m2", status = StatusKind.FLAGGED)),
            scenarioFolders = listOf(FolderItem("sf1", "Nightly runs", "m1")),
            chains = chains,
        ),
    )

    private var opened: String? = null

    private fun ComposeUiTest.show(p: Project) = setContent {
        val selected = mutableStateOf<ModuleEvent?>(null)
        FlowsProjectScreen(
            p, selected.value, onTargetSelected = { selected.value = it }, onNewUnit = { _, _ -> },
            onOpenUnit = { opened = it },
        )
    }

    private fun ComposeUiTest.row(name: String) = onNodeWithContentDescription(name)

    private fun ComposeUiTest.ctrlClick(name: String) = row(name).performMultiModalInput {
        key { keyDown(Key.CtrlLeft) }
        mouse { click() }
        key { keyUp(Key.CtrlLeft) }
    }

    @Test
    fun aRightClickOpensTheRowMenuWithItsSubmenuAndEscapeClosesIt() = runComposeUiTest {
        show(project())
        row("Open app").performMouseInput { rightClick() }
        onNodeWithText("Open in new tab").assertExists()
        onNodeWithText("Unit").assertDoesNotExist()
        // The submenu entry Unit only appears after New is clicked.
        onNodeWithText("New").performClick()
        onNodeWithText("Unit").assertExists()
        // The parent's other entries keep working while the submenu is open.
        onNodeWithText("Open in new tab").performKeyInput { pressKey(Key.Escape) }
        onNodeWithText("Open in new tab").assertDoesNotExist()
        onNodeWithText("Unit").assertDoesNotExist()
    }

    @Test
    fun anEntryRunsItsActionAndClosesTheMenu() = runComposeUiTest {
        show(project())
        row("Open app").performMouseInput { rightClick() }
        onNodeWithText("Open in new tab").performClick()
        // The action runs with the unit's id, and the menu closes in the same click.
        assertEquals("u1", opened)
        onNodeWithText("Open in new tab").assertDoesNotExist()
    }

    @Test
    fun aDisabledEntryStaysOpenAndDoesNothing() = runComposeUiTest {
        show(project())
        row("Smoke").performMouseInput { rightClick() }
        // No chain to add the scenario to.
        onNodeWithText("Add to chain…").assertIsNotEnabled().performClick()
        // Clicking the disabled entry neither runs anything nor closes the menu.
        onNodeWithText("Add to chain…").assertExists()
    }

    @Test
    fun scenariosOfOneStatusGetTheBulkMoveOthersDoNot() = runComposeUiTest {
        show(project())
        ctrlClick("Smoke")
        ctrlClick("Refund")
        row("Refund").performMouseInput { rightClick() }
        onNodeWithText("Move 2 to folder…").assertExists()
        // Escape closes the menu before the next Ctrl-click, so that click lands on the tree row.
        onNodeWithText("Move 2 to folder…").performKeyInput { pressKey(Key.Escape) }
        ctrlClick("Pay")
        row("Pay").performMouseInput { rightClick() }
        // Adding the FLAGGED Pay removes the bulk move, while the three-item delete is still
        // offered.
        onNodeWithText("Delete 3 items…").assertExists()
        onNodeWithText("Move 3 to folder…").assertDoesNotExist()
    }

    private fun ComposeUiTest.drag(name: String, onto: String) {
        val from = row(name).fetchSemanticsNode().boundsInRoot.center
        val to = row(onto).fetchSemanticsNode().boundsInRoot.center
        row(name).performMouseInput {
            moveTo(center)
            press()
            // The pointer moves in ten equal steps so the gesture is seen as a drag.
            repeat(10) { moveBy((to - from) / 10f) }
            release()
        }
        waitForIdle()
    }

    @Test
    fun draggingAScenarioOntoAScenarioFolderMovesItAndOpensTheFolder() = runComposeUiTest {
        val p = project()
        show(p)
        drag("Refund", onto = "Nightly runs")
        assertEquals("sf1", p.file("s2")?.folderId)
        // Refund is still visible after the drop because the folder it went into is opened.
        row("Refund").assertExists()
    }

    @Test
    fun aScenarioIsNotDroppedIntoAnotherModule() = runComposeUiTest {
        val p = project()
        show(p)
        drag("Pay", onto = "Nightly runs")
        // Pay belongs to Shop and the folder belongs to Core, so the drop is refused and folderId
        // stays null.
        assertNull(p.file("s3")?.folderId)
    }

    @Test
    fun sectionAndModuleRowsFoldOnADoubleClick() = runComposeUiTest {
        show(project())
        // Core's header comes first; Shop has its own.
        val scenarios = onAllNodesWithContentDescription("Scenarios")[0]
        // A double click folds the section and a second one unfolds it again.
        scenarios.performMouseInput { doubleClick() }
        row("Smoke").assertDoesNotExist()
        scenarios.performMouseInput { doubleClick() }
        row("Smoke").assertExists()
        row("Core").performMouseInput { doubleClick() }
        row("Open app").assertDoesNotExist()
        // Folding Core hides its Units header as well, so only one Units header is left, even
        // though Shop has no units.
        onAllNodesWithContentDescription("Units").assertCountEquals(1)
    }
}
