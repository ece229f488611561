/*
 * Exercises the project asset dialogs, context menus and helper functions, partly through Compose
 * UI tests and partly by calling them directly, then checks the project data, the selection, the
 * tree state and the notifications that result. Each test works from a fixture built in fields:
 * project p in a temporary folder, its tree state, and a ShortcutHandler h bound to both. Menus
 * built from h are walked with pick, which runs the chosen action. Any dialog that action opens is
 * shown by DialogHost and filled in with type. Results are read back from p, selected, store and
 * the shared AppNotifications list.
 */
package app.assets

import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.storage.Notification
import java.util.zip.ZipFile
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class WorkspaceDialogsTest {
    /**
     * The fixture has one step in scenario s1, which runs u1, and u2's source declares signIn(),
     * which the usages test counts. g2 sits inside g1, and chain c1 has a single set that points
     * at s1.
     */
    private val p = Project(
        createTempDirectory("project").toFile(),
        ProjectData(
            modules = listOf(BrowserEntry("m1", "Core")),
            folders = listOf(FolderEntry("f1", "Login", "m1")),
            units = listOf(
                FlowEntry("u1", "Sign in", "m1", "f1", "signIn()\n"),
                FlowEntry("u2", "Helpers", "m1", source = "function signIn() {\n}\n"),
            ),
            scenarios = listOf(FileItem("s1", "Smoke", "m1", items = listOf(ScenarioStep("unit-1", unitId = "u1")))),
            scenarioFolders = listOf(FolderItem("g1", "Daily", "m1"), FolderItem("g2", "Old", "m1", parentId = "g1")),
            chains = listOf(ChainEntry("c1", "Nightly", "m1", sets = listOf(ChainSet("s1")))),
        ),
    )
    /**
     * The tree state starts with empty maps and holds dialog state such as pickerAction and
     * usagesTarget, which the tests expect to be cleared once a choice is made.
     */
    private val store = ProjectTreeState(ProjectTreeConfig(emptyMap(), emptyMap()))
    /**
     * Receives every selection made through h or DialogHost, so a test can assert what was
     * selected last.
     */
    private val selected = mutableStateOf<ModuleEvent?>(null)
    /**
     * Both pin queries and both pin toggles go to p, so pin state is stored in the project itself
     * and pinsAndUnpins can read it back from p.
     */
    private val h = ShortcutHandler(
        p, store, null,
        ShortcutCallbacks({ selected.value = it }, { _, _ -> }, {}, p::isPinned, p::isPinned, p::togglePin, p::togglePin),
        buildTreeModel(p, ""), null, {}, emptySet(), emptySet(), null, null,
    )
    /**
     * New items made from these menus target folder f1 in module m1.
     */
    private val target = NewItemTarget("f1", "m1")
    private fun unitMenu() = flowMenu(h, p.item("u1")!!, target)
    private fun scenarioMenu() = pipelineMenu(h, p.file("s1")!!, target)
    private fun chainMenu() = chainMenu(h, p.chain("c1")!!, target)

    /**
     * Every label except the last opens a submenu, and the last label is clicked. Only MenuAction
     * entries are searched, and first throws if a label is missing, so a renamed menu item fails
     * the test here.
     */
    private fun List<MenuEntry>.pick(vararg path: String) {
        var entries = this
        for ((i, label) in path.withIndex()) {
            val action = entries.filterIsInstance<MenuEntry.MenuAction>().first { it.label == label }
            if (i == path.lastIndex) action.onClick() else entries = action.children
        }
    }

    /**
     * waitForIdle lets the confirmed dialog finish updating state before the caller reads p.
     */
    private fun ComposeUiTest.type(field: String, text: String, confirm: String) {
        onNodeWithContentDescription(field).performTextInput(text)
        onNodeWithText(confirm).performClick()
        waitForIdle()
    }

    /**
     * AppNotifications.messages is global and keeps growing across tests, so assertions look only
     * at the newest entry or at a change in its size.
     */
    private fun lastMessage() = AppNotifications.messages.last()

    @Test
    fun createsModuleChainScenarioAndFolders() = runComposeUiTest {
        setContent { DialogHost(p, store, { selected.value = it }) }
        h.requestNewModule()
        type("New module", "Web", "Create")
        chainMenu().pick("New", "Chain")
        type("New chain", "Weekly", "Create")
        scenarioMenu().pick("New", "Scenario")
        type("New scenario", "Regress", "Create")
        scenarioMenu().pick("New", "Folder")
        type("New folder", "Archive", "Create")
        unitMenu().pick("New", "Folder")
        type("New folder", "Cases", "Create")
        assertTrue(p.modules.any { it.name == "Web" })
        // The selection still points at the new scenario after both folders are created, which
        // shows that creating a folder does not change the selection.
        assertEquals(ModuleEvent.PipelineEvent(p.files.single { it.name == "Regress" && it.moduleId == "m1" }.id), selected.value)
        assertTrue(p.chains.any { it.name == "Weekly" && it.moduleId == "m1" })
        assertTrue(p.scenarioFolders.any { it.name == "Archive" && it.parentId == null })
        assertTrue(p.folders.any { it.name == "Cases" && it.parentId == "f1" })
    }

    @Test
    fun renamesAndUndoesWithTheKey() = runComposeUiTest {
        setContent {
            // The focusable Box passes key events to h, which handles Ctrl+Z for undo.
            Box(Modifier.testTag("keys").focusable().onKeyEvent { h.onKeyEvent(it) })
            DialogHost(p, store, {})
        }
        unitMenu().pick("Rename…")
        onNodeWithContentDescription("Rename unit").performTextClearance()
        onNodeWithContentDescription("Rename unit").performTextInput("a/b")
        // A name containing a slash shows the error and disables the confirm button.
        onNodeWithText("A name has no / or \\").assertExists()
        onNodeWithText("Rename").assertIsNotEnabled()
        // The field is cleared first because performTextInput appends to whatever text is already
        // there.
        onNodeWithContentDescription("Rename unit").performTextClearance()
        type("Rename unit", "Log in", "Rename")
        assertEquals("Log in", p.item("u1")!!.name)
        // The Box needs focus first, or the key press never reaches h.
        onNodeWithTag("keys").requestFocus().performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Z) } }
        assertEquals("Sign in", p.item("u1")!!.name)
        // The undo message names the unit by its name before the rename.
        assertEquals("Undone: rename of unit \"Sign in\"", lastMessage().title)
    }

    @Test
    fun deletesAfterConfirmation() = runComposeUiTest {
        setContent { DialogHost(p, store, {}) }
        unitMenu().pick("Delete…")
        onNodeWithText("\"Sign in\" will be deleted.", substring = true).assertExists()
        // Deleting u1 also removes the step in Smoke that runs it, which is why items is empty
        // afterwards.
        onNodeWithText("Used in scenario \"Smoke\". That step is removed too.", substring = true).assertExists()
        onNodeWithText("Delete").performClick()
        waitForIdle()
        assertNull(p.item("u1"))
        assertTrue(p.file("s1")!!.items.isEmpty())
    }

    @Test
    fun addsUnitToScenarioAndScenarioToChain() = runComposeUiTest {
        setContent { DialogHost(p, store, {}) }
        unitMenu().pick("Add to scenario…")
        onNodeWithText("Smoke").performClick()
        waitForIdle()
        scenarioMenu().pick("Add to chain…")
        // No chain name contains "zz", so the list shows its empty-state text.
        onNodeWithContentDescription("Filter chains…").performTextInput("zz")
        onNodeWithText("No matches").assertExists()
        onNodeWithContentDescription("Filter chains…").performTextClearance()
        onNodeWithText("Nightly").performClick()
        waitForIdle()
        // Adding appends rather than replacing, so s1 now runs u1 twice and c1 holds s1 twice.
        assertEquals(listOf("u1", "u1"), p.file("s1")!!.items.map { it.unitId })
        assertEquals(listOf("s1", "s1"), p.chain("c1")!!.scenarios)
        // Choosing an entry closes the picker by clearing pickerAction.
        assertNull(store.pickerAction)
    }

    @Test
    fun findsUsagesAndSelectsOne() = runComposeUiTest {
        setContent { DialogHost(p, store, { selected.value = it }) }
        unitMenu().pick("Find usages")
        waitUntil { onAllNodesWithText("Usages of \"Sign in\" (2)").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Unit · signIn() · line 1").assertExists()
        onNodeWithText("Smoke").performClick()
        waitForIdle()
        assertEquals(ModuleEvent.PipelineEvent("s1"), selected.value)
        // Picking a usage selects it and closes the usages view.
        assertNull(store.usagesTarget)
    }

    @Test
    fun runsUnitScenarioAndChainOnTheStandIn() {
        // No UI is set up here, so menu actions run directly. The notification title names the
        // kind and name of what ran, and its body joins the unit names of the steps with " → ".
        unitMenu().pick("Run")
        assertEquals("Run: unit \"Sign in\"", lastMessage().title)
        chainMenu().pick("Run")
        assertEquals(Notification("Run: chain \"Nightly\"", "Sign in", false), lastMessage())
        // Weekly nests chain c1 before scenario s1, so its run flattens to two Sign in steps.
        val weekly = ChainEntry("c2", "Weekly", "m1", sets = listOf(ChainSet("c1", isChain = true), ChainSet("s1")))
        // A separate Project over the same folder receives the extra chain, so p itself is left
        // unchanged.
        Project(p.folder, p.entries.copy(chains = p.entries.chains + weekly)).actions.runChain("c2")
        assertEquals(Notification("Run: chain \"Weekly\"", "Sign in → Sign in", false), lastMessage())
    }

    @Test
    fun exportsChainAndProject() {
        val out = createTempDirectory("out").toFile()
        // The writer receives the exported bundle and a name, ignores the third argument, writes
        // the file and returns its path as the success value.
        notifyExportResult(p.actions.exportChain("c1"), "Nightly", "Export chain") { bundle, name, _ ->
            Result.success(out.resolve("$name.json").apply { writeText(bundle) }.path)
        }
        assertEquals("Exported Nightly", lastMessage().title)
        assertEquals(
            "{\"chain\": \"Nightly\", \"sets\": [{\"scenario\": \"Smoke\", \"steps\": [{\"unit\": \"Sign in\", \"source\": \"signIn()\\n\"}]}]}",
            out.resolve("Nightly.json").readText(),
        )
        p.api.createModule("Web")
        val zip = out.resolve("project.zip")
        assertTrue(p.exportArchive()(zip).isSuccess)
        // Units are archived under module/units/folder/name.ds.
        assertTrue(ZipFile(zip).use { z -> z.getEntry("project.txt") != null && z.getEntry("Core/units/Login/Sign in.ds") != null })
    }

    @Test
    fun pinsAndUnpins() {
        scenarioMenu().pick("Pin to home")
        assertTrue(p.isPinned("s1"))
        scenarioMenu().pick("Unpin from home")
        chainMenu().pick("Pin to home")
        // Unpinning s1 and pinning c1 leaves only c1 pinned.
        assertFalse(p.isPinned("s1"))
        assertTrue(p.isPinned("c1"))
    }

    @Test
    fun deleteMessages() {
        assertEquals(
            "\"Core\" and everything inside it, including 1 scenario and 1 chain will be deleted.\n\n" +
                "You can undo this with ⌘Z in the project tree.\n\nIts assets/ folder stays on disk.",
            buildDeleteConfirmation(p, ProjectNode.ModuleNode("m1", "Core"), keepFolder = true),
        )
        assertEquals(
            "Folder \"Daily\" and the folders in it will be deleted. It has no scenarios.",
            buildDeleteConfirmation(p, ProjectNode.ScenarioFolderNode("g1", "Daily")),
        )
        // Once s1 is moved into g2, deleting g2 moves its scenario up to the parent folder g1
        // instead of deleting it.
        p.api.scenarios.moveTo(listOf("s1"), "g2")
        assertEquals(
            "Folder \"Old\" and the folders in it will be deleted. Its 1 scenario move up to \"Daily\"; none are deleted.",
            buildFolderDeleteMessage(p, ProjectNode.ScenarioFolderNode("g2", "Old")),
        )
        // Only the start is compared, since the message continues after the usage line.
        assertTrue(
            buildBulkDeleteMessage(p, setOf(ItemRef.FlowRef("u1"), ItemRef.PackageRef("f1"))).startsWith(
                "1 unit and 1 folder (folders with everything inside them) will be deleted.\n\n" +
                    "Used in scenario \"Smoke\". That step is removed too.",
            ),
        )
    }

    @Test
    fun resolvesTargetsAndDestinations() {
        // For a unit, a folder id given alongside the selection wins, so f1 is renamed instead of
        // u1.
        assertEquals(AssetLocator.FlowRename("u1", "Sign in"), resolveRenameTarget(p, ModuleEvent.FlowRef("u1"), null))
        assertEquals(AssetLocator.FolderRename("f1", "Login"), resolveRenameTarget(p, ModuleEvent.FlowRef("u1"), "f1"))
        // For a chain, the unknown folder id zz is passed over and the chain is renamed.
        assertEquals(AssetLocator.ChainRename("c1", "Nightly"), resolveRenameTarget(p, ModuleEvent.ChainEvent("c1"), "zz"))
        assertNull(resolveRenameTarget(p, null, null))
        assertEquals(ProjectNode.PackageNode("f1", "Login"), resolveTreeItem(p, null, "f1"))
        assertEquals(ProjectNode.PipelineNode("s1", "Smoke"), resolveTreeItem(p, ModuleEvent.PipelineEvent("s1"), null))
        // A selection that points at an id that does not exist resolves to null.
        assertNull(resolveTreeItem(p, ModuleEvent.ChainEvent("gone"), null))
        // Destinations list the top level (id null) first, then each scenario folder with its full
        // path joined by " / ".
        assertEquals(
            listOf(null to "Core · top level", "g1" to "Core / Daily", "g2" to "Core / Daily / Old"),
            buildMoveDestinations(p, "m1").map { it.id to it.label },
        )
    }

    @Test
    fun collectsUsagesOfScenarioAndChain() {
        assertEquals(
            listOf(UsageItem(ModuleEvent.ChainEvent("c1"), "Nightly", "Chain · step 1")),
            collectUsages(p, UnitKey.ModuleKey("s1", "Smoke")),
        )
        // No chain nests c1, so it has no usages.
        assertTrue(collectUsages(p, UnitKey.PackageKey("c1", "Nightly")).isEmpty())
    }

    @Test
    fun notifiesEachExportOutcome() {
        val before = AppNotifications.messages.size
        // A failed export reports the exception message as an error notification and never calls
        // the writer.
        notifyExportResult(Result.failure(IllegalStateException("gone")), "A", "T") { _, _, _ -> error("not called") }
        assertEquals(Notification("Couldn't export A", "gone", true), lastMessage())
        // An exception thrown by the writer is caught and reported the same way.
        notifyExportResult(Result.success("{}"), "B", "T") { _, _, _ -> error("disk full") }
        assertEquals(Notification("Couldn't export B", "disk full", true), lastMessage())
        notifyExportResult(Result.success("{}"), "C", "T") { _, _, _ -> Result.success(null) }
        // A writer result of success(null) adds no notification, so only the two failures were
        // counted.
        assertEquals(before + 2, AppNotifications.messages.size)
    }
}
