/*
 * Checks the project-level actions of the panel against one real project on disk: exporting its
 * folder as a zip, renaming it through the project spec, the root row's context menu and the
 * toolbar buttons. Each test builds the same fixture in a JUnit temp folder, a project folder
 * named demo that holds one unit file. The tests then either call the functions directly or drive
 * the toolbar in a Compose UI test.
 */
package app.assets

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.util.zip.ZipFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.MainScope
import org.junit.jupiter.api.io.TempDir

class ProjectPanelTest {
    /**
     * JUnit 5 injects a fresh directory before each test, which is why the field is lateinit and
     * why the tests never clean up after themselves.
     */
    @TempDir
    lateinit var root: File

    private fun project(): Project {
        // The unit file is written before Project.load runs, so the loaded project starts with
        // exactly one unit; mkdirs first creates demo/shop/units.
        File(root, "demo/shop/units/login.ds").apply { parentFile.mkdirs(); writeText("tap \"Sign in\"\n") }
        return Project.load(File(root, "demo"))
    }

    @Test
    fun `the project exports as a zip of its folder and renames with its folder`() {
        val project = project()
        val zip = File(root, "demo.zip")
        // exportArchive returns a function that takes the target file and reports the outcome as a
        // Kotlin Result.
        assertTrue(project.repository().exportArchive()(zip).isSuccess)
        // Entry names are relative to the project folder, so the zip holds shop/units/login.ds
        // with no leading demo/.
        assertEquals(listOf("shop/units/login.ds"), ZipFile(zip).use { z -> z.entries().toList().map { it.name } })

        var reopened: File? = null
        // The last argument receives the folder the project should be reopened from once a rename
        // succeeds.
        val spec = createProjectSpec(project, createWorkspace(project.folder, project), MainScope()) { reopened = it }
        File(root, "taken").mkdir()
        // A clash gives back a message for the user, and the folder is not renamed.
        assertEquals("There is a folder named taken next to the project already.", spec.rename("taken"))
        // A null result means success, and the surrounding spaces are trimmed: " shop-tests "
        // becomes a sibling folder named shop-tests, and the unit file moves along with it.
        assertNull(spec.rename(" shop-tests "))
        assertEquals(File(root, "shop-tests"), reopened)
        assertTrue(File(root, "shop-tests/shop/units/login.ds").isFile)
    }

    @Test
    fun `the root row menu offers new module, rename, the folder and export`() {
        val project = project()
        val state = ProjectTreeState(ProjectTreeConfig(emptyMap(), emptyMap()))
        var revealed = false
        var exported = false
        // The rename lambda always accepts, while the reveal and export lambdas only flip flags,
        // so the test can see which actions reached the spec.
        val spec = ProjectSpec("demo", project.folder.path, { null }, { revealed = true }, { exported = true })
        val callbacks = ShortcutCallbacks({}, { _, _ -> }, {}, { false }, { false }, {}, {})
        val handler = ShortcutHandler(project, state, null, callbacks, buildTreeModel(project, ""), null, {}, emptySet(), emptySet(), spec, null)

        val actions = buildMenuItems(handler, spec).filterIsInstance<MenuEntry.MenuAction>()
        assertEquals(listOf("New module", "Rename…", revealInFolderLabel(), "Export project…"), actions.map { it.label })
        // The test clicks every action in menu order and only afterwards checks the effects of all
        // four on the tree state and the spec.
        actions.forEach { it.onClick() }
        assertTrue(state.isCreatingModule())
        assertEquals(AssetLocator.ProjectRename("demo", project.folder.path), state.getRenameTarget())
        assertTrue(revealed && exported)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the toolbar reveals, searches, makes units and modules and opens the config`() = runComposeUiTest {
        val project = project()
        val state = ProjectTreeState(ProjectTreeConfig(emptyMap(), emptyMap()))
        var revealed = false
        var newUnit: Pair<String?, String?>? = null
        setContent { ProjectPanelToolbar(project, state, false, { revealed = true }, { f, m -> newUnit = f to m }, null) }

        onNodeWithContentDescription("Reveal current selection in tree").performClick()
        onNodeWithContentDescription("Search project").performClick()
        // The New… menu closes after each choice, so it has to be opened again before New module
        // can be picked.
        onNodeWithContentDescription("New…").performClick()
        onNodeWithText("New unit").performClick()
        onNodeWithContentDescription("New…").performClick()
        onNodeWithText("New module").performClick()
        assertTrue(revealed && state.isSearchEnabled() && state.isCreatingModule())
        // A unit started from the toolbar carries neither a folder nor a module, so the callback
        // receives the pair null to null.
        assertNotNull(newUnit).let { assertEquals(null to null, it) }

        onNodeWithContentDescription("Project options").performClick()
        onNodeWithText("Config…").performClick()
        // Choosing Config… from the options menu shows a dialog titled Project config.
        onNodeWithText("Project config").assertExists()
    }
}
