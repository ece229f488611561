/*
 * Drives the project window through Compose UI tests. It covers loading a folder, showing and
 * dismissing notifications, making units from the button and from Ctrl+N, the width of context
 * menus, and pinning a scenario from its menu. Every test loads its own temp project with module
 * shop holding unit login. When the class is created, the init block points user.home at a temp
 * folder and clears the shared notification list.
 */
package app.assets

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.width
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import ge.devtool.app.storage.AppNotifications
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class MainWindowTest {
    init {
        // ShortcutPrefs keeps the open flags under the user's home.
        System.setProperty("user.home", createTempDirectory("home").toString())
        AppNotifications.messages.clear()
    }

    /**
     * Each call makes a new temp folder, so the tests never share project files.
     */
    private fun folder() = createTempDirectory("project").toFile().also {
        // The folder layout alone makes shop the module and login.ds its unit, with no project
        // file.
        File(it, "shop/units/login.ds").apply { parentFile.mkdirs(); writeText("launchApp\n") }
    }

    @Test
    fun `the window opens a folder's modules and units and shows messages at the bottom`() = runComposeUiTest {
        setContent { ProjectWindow(Project.load(folder())) {} }
        onNodeWithText("shop").assertExists()
        onNodeWithText("login").assertExists()

        // An error posted to the shared notifications shows both its title and its detail in the
        // window. Clicking the tagged notification removes it.
        AppNotifications.error("Couldn't paste", "The folder is gone")
        onNodeWithText("Couldn't paste").assertExists()
        onNodeWithText("The folder is gone").assertExists()
        onNodeWithTag("notification").performClick()
        onNodeWithText("Couldn't paste").assertDoesNotExist()
    }

    @Test
    fun `New unit makes the unit in its module, saves it and refuses a taken name`() = runComposeUiTest {
        val project = Project.load(folder())
        setContent { ProjectWindow(project) {} }

        onNodeWithContentDescription("New unit").performClick()
        onNode(hasSetTextAction()).performTextInput("login")
        // A name that is already taken shows a message at once and disables Create, so the unit
        // cannot be made.
        onNodeWithText("There is a unit with that name here").assertExists()
        onNodeWithText("Create").assertIsNotEnabled()

        // Typed text is added after the text already in the field, giving "login again", which is
        // free.
        onNode(hasSetTextAction()).performTextInput(" again")
        onNodeWithText("Create").performClick()
        // waitForIdle lets the creation finish before the project and the disk are checked.
        waitForIdle()
        val unit = project.flows.single { it.name == "login again" }
        assertEquals(project.modules.single().id, unit.moduleId)
        assertTrue(File(project.folder, "shop/units/login again.ds").isFile)
        onNodeWithText("login again").assertExists()
    }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun `Ctrl+N in the window asks for a unit in the first module, and menus open narrow`() = runComposeUiTest {
        val project = Project.load(folder())
        // The same newUnit state goes to the window and to the shortcut, so the request the
        // shortcut makes opens the window's dialog.
        val newUnit = mutableStateOf<Pair<String?, String>?>(null)
        setContent { ProjectWindow(project, newUnit) {} }

        onNodeWithText("login").performMouseInput { rightClick() }
        // The context menu must stay narrower than 400 dp.
        assertTrue(onNodeWithTag("menu").getBoundsInRoot().width < 400.dp)
        onNodeWithText("Run").performClick()
        // The shortcut handler is called directly with a made-up Ctrl+N key-down event. It returns
        // true when it takes the key.
        assertTrue(newUnitShortcut(project, newUnit)(KeyEvent(Key.N, KeyEventType.KeyDown, isCtrlPressed = true)))
        onNode(hasSetTextAction()).performTextInput("checkout")
        onNodeWithText("Create").performClick()
        waitForIdle()
        assertTrue(File(project.folder, "shop/units/checkout.ds").isFile)
    }

    @Test
    fun `a scenario's menu pins and unpins it through the window`() = runComposeUiTest {
        // This project is built in memory with one module and one scenario, not loaded from files.
        val project = Project(
            createTempDirectory("project").toFile(),
            ProjectData(modules = listOf(BrowserEntry("m1", "Core")), scenarios = listOf(FileItem("s1", "Smoke", "m1"))),
        )
        setContent { ProjectWindow(project) {} }

        onNodeWithText("Smoke").performMouseInput { rightClick() }
        onNodeWithText("Pin to home").performClick()
        // Pinning and unpinning go only through the menu items, and the project's pin state is
        // checked after each.
        assertTrue(project.isPinned("s1"))
        onNodeWithText("Smoke").performMouseInput { rightClick() }
        onNodeWithText("Unpin from home").performClick()
        assertTrue(!project.isPinned("s1"))
    }
}
