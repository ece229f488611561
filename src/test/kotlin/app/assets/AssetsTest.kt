/*
 * Tests the assets workspace of a project: listing, creating, adding, copying, pasting, moving,
 * renaming and deleting asset files, and checking names. It also tests how the sources that name
 * an asset are rewritten. setUp builds, in a temp folder, a project with module core, which has
 * assets, and module web, which has none. It adds two units and a scenario with an inline step,
 * and all of them name img/logo.png. Each test starts with a new workspace and an empty
 * notification list, and tearDown deletes the folder. Tests that change files by hand call reopen
 * before checking, so the workspace is rebuilt and sees the change.
 */
package app.assets

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import ge.devtool.app.storage.AppNotifications
import java.awt.datatransfer.Clipboard
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AssetsTest {
    private lateinit var dir: File
    private lateinit var project: Project
    private lateinit var workspace: WorkspaceCallbacks
    /**
     * A private clipboard is handed to the workspace, so copy and paste in these tests never touch
     * the system clipboard.
     */
    private val clipboard = Clipboard("test")
    /**
     * This is the list the workspace gets when it asks which files to add. A test sets it before
     * calling addFiles.
     */
    private var chosen = emptyList<File>()

    @BeforeTest
    fun setUp() {
        dir = createTempDirectory("assets").toFile()
        File(dir, "core/assets/img").mkdirs()
        // The files hold plain text, not real image data; only their names and bytes matter to
        // these tests.
        File(dir, "core/assets/img/logo.png").writeText("logo")
        File(dir, "core/assets/data.csv").writeText("a,b")
        project = Project(
            dir,
            ProjectData(
                modules = listOf(BrowserEntry("m1", "core"), BrowserEntry("m2", "web")),
                units = listOf(
                    FlowEntry("u1", "login", "m1", source = "tap \"assets/img/logo.png\"\nsee \"core/assets/img/logo.png\""),
                    FlowEntry("u2", "helpers", "m1", source = "function logo() {\n  open \"assets/img/logo.png\"\n}"),
                ),
                scenarios = listOf(
                    FileItem(
                        "s1", "start", "m1",
                        items = listOf(ScenarioStep("inline-1", name = "show", source = "see \"core/assets/img/logo.png\"")),
                    ),
                ),
            ),
        )
        reopen()
        // The notification list is shared and global, so it is cleared to keep one test's messages
        // out of the next test's checks.
        AppNotifications.messages.clear()
    }

    private fun reopen() {
        workspace = createWorkspace(dir, project, { clipboard }, { chosen })
    }

    @AfterTest
    fun tearDown() {
        dir.deleteRecursively()
    }

    private val core get() = workspace.modules.getValue("m1")
    private fun file(path: String) = core.files.first { it.path == path }

    @Test
    fun listsFoldersAndFilesOfModulesWithAssets() {
        // Only m1 is listed, because web has no assets folder yet.
        assertEquals(setOf("m1"), workspace.modules.keys)
        // Paths are relative to the module's assets folder and sorted, so data.csv comes before
        // img/logo.png.
        assertEquals(listOf("data.csv", "img/logo.png"), core.files.map { it.path })
        assertEquals(listOf("img"), core.folders)
        assertEquals("core", core.moduleDir)
    }

    @Test
    fun makesTheAssetsFolderOfAModule() {
        workspace.createAssetsFolder("m2")
        assertTrue(File(dir, "web/assets").isDirectory)
        assertTrue(workspace.moduleAssets.containsKey("m2"))
    }

    @Test
    fun picturesOpenInlineOtherFilesWithTheSystem() {
        // The extension check ignores case, so .PNG is accepted.
        assertTrue(ItemFilter.accepts("img/Logo.PNG"))
        assertFalse(ItemFilter.accepts("data.csv"))
    }

    @Test
    fun addsChosenFilesToAFolder() {
        val outside = File(dir, "photo.jpg").apply { writeText("jpg") }
        chosen = listOf(outside)
        workspace.addFiles("m1", "img")
        // The chosen file keeps its name and lands in the named folder under the module's assets.
        assertEquals("jpg", File(dir, "core/assets/img/photo.jpg").readText())
        assertTrue(core.files.any { it.path == "img/photo.jpg" })
    }

    @Test
    fun makesANewFolder() {
        workspace.createFolder("m1", "img", "icons")
        workspace.createFolder("m1", null, "fonts")
        // Folders come back sorted as paths, so a nested img/icons follows its parent img.
        assertEquals(listOf("fonts", "img", "img/icons"), core.folders)
    }

    @Test
    fun copiesAnAssetAndPastesItIntoAFolder() {
        assertFalse(workspace.hasFilesToPaste())
        workspace.copyAsset("m1", file("data.csv"))
        assertTrue(workspace.hasFilesToPaste())
        workspace.pasteFiles("m1", "img")
        assertEquals("a,b", File(dir, "core/assets/img/data.csv").readText())
        // A second paste finds the file there and says so.
        workspace.pasteFiles("m1", "img")
        assertEquals("Couldn't paste", AppNotifications.messages.last().title)
    }

    @Test
    fun renamesAFileAndRewritesItsReferences() {
        // The new name carries spaces around it; the expected file name shows it is trimmed first.
        renameFile({ project }, workspace, AssetLocator.AssetDestination("m1", "img/logo.png"), " brand.png ")
        assertTrue(File(dir, "core/assets/img/brand.png").isFile)
        assertEquals("tap \"assets/img/brand.png\"\nsee \"core/assets/img/brand.png\"", project.flow("u1")!!.source)
        assertEquals("see \"core/assets/img/brand.png\"", project.file("s1")!!.items.single().source)
        val notice = AppNotifications.messages.last()
        assertEquals("Renamed to img/brand.png", notice.title)
        // The two updated steps are u1 and the inline step of s1. u2 is not rewritten but is
        // counted as still naming the old path.
        assertEquals("updated 2 steps; 1 functions unit still names assets/img/logo.png", notice.detail)
    }

    @Test
    fun movesAFileUnlessTheFolderHasOneByThatName() {
        // A null destination means the top of the module's assets.
        moveAsset({ project }, workspace, "m1", "img/logo.png", null)
        assertTrue(File(dir, "core/assets/logo.png").isFile)
        assertEquals("Moved to logo.png", AppNotifications.messages.last().title)
        assertTrue(project.flow("u1")!!.source.contains("\"core/assets/logo.png\""))

        // A new img/logo.png is written after the move, so moving it again to the top meets the
        // logo.png already there. The move must fail and leave the file's content untouched.
        File(dir, "core/assets/img/logo.png").writeText("other")
        reopen()
        moveAsset({ project }, workspace, "m1", "img/logo.png", null)
        assertEquals("Couldn't move img/logo.png", AppNotifications.messages.last().title)
        assertEquals("other", File(dir, "core/assets/img/logo.png").readText())
    }

    @Test
    fun deletesAFileAFolderOrAllFromTheDiskWithoutTrash() {
        // The workspace built here does not use the trash, so every delete below removes files for
        // good.
        assertFalse(workspace.movesToTrash)
        workspace.deleteFile(file("img/logo.png").file)
        assertFalse(File(dir, "core/assets/img/logo.png").exists())
        workspace.deleteFile(core.folder.resolve("img"))
        assertEquals(emptyList<String>(), core.folders)
        // Deleting the module's assets folder itself drops the module from the workspace map.
        workspace.deleteFile(core.folder)
        assertFalse(workspace.modules.containsKey("m1"))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun worksFromTheWindow() = runComposeUiTest {
        // The tree keeps its expand flags under the home folder.
        val home = System.getProperty("user.home")
        // Pointing user.home at the temp folder keeps the tree's saved expand flags out of the
        // real home. The finally block puts the old value back even when an assertion fails.
        System.setProperty("user.home", dir.path)
        try {
            setContent { CompositionLocalProvider(LocalWorkspace provides workspace) { FlowsProjectScreen(project, null, {}, { _, _ -> }) } }
            onNodeWithText("logo.png").assertDoesNotExist()
            onNodeWithContentDescription("img").performMouseInput { click(Offset(55f, centerY)) } // its chevron
            // Expanding img shows its file, which was hidden while the folder was closed.
            onNodeWithText("logo.png").assertExists()
            // A double-click on the Assets root collapses it and hides data.csv; the second
            // double-click opens it again.
            onNodeWithContentDescription("Assets").performMouseInput { doubleClick() }
            onNodeWithText("data.csv").assertDoesNotExist()
            onNodeWithContentDescription("Assets").performMouseInput { doubleClick() }

            onNodeWithText("data.csv").performMouseInput { rightClick() }
            onNodeWithText("Delete…").performClick()
            // The delete item first asks for confirmation by file name, and nothing is removed
            // until Delete is pressed.
            onNodeWithText("Delete data.csv?").assertExists()
            onNodeWithText("Delete").performClick()
            assertFalse(File(dir, "core/assets/data.csv").exists())
            onNodeWithText("data.csv").assertDoesNotExist()

            onNodeWithText("Assets").performMouseInput { rightClick() }
            onNodeWithText("New folder…").performClick()
            onNode(hasSetTextAction()).performTextInput("fonts")
            onNodeWithText("Create").performClick()
            assertTrue(File(dir, "core/assets/fonts").isDirectory)
            onNodeWithText("fonts").assertExists()

            onNodeWithText("logo.png").performMouseInput { rightClick() }
            onNodeWithText("Rename…").performClick()
            onNode(hasSetTextAction()).performTextClearance()
            onNode(hasSetTextAction()).performTextInput("brand.png")
            // More than one node reads Rename, so the last one is clicked to press the dialog's
            // button.
            onAllNodes(hasText("Rename")).onLast().performClick()
            onNodeWithText("brand.png").assertExists()
            // A rename from the UI runs the same reference rewrite as renameFile, so u1's source
            // changes too.
            assertTrue(project.flow("u1")!!.source.contains("\"core/assets/img/brand.png\""))

            // Showing the folder leaves it and its files in place.
            onNodeWithText("Assets").performMouseInput { rightClick() }
            onNodeWithText(revealInFolderLabel()).performClick()
            assertTrue(File(dir, "core/assets/img/brand.png").isFile)
            onNodeWithText("brand.png").assertExists()
        } finally {
            System.setProperty("user.home", home)
        }
    }

    @Test
    fun checksFileNames() {
        // at is the file being renamed, so a name that matches only that same file passes. For
        // example, Logo.png differs from logo.png only in case.
        val at = AssetLocator.AssetDestination("m1", "img/logo.png")
        assertEquals("A file name has no / or \\", checkFileName(core, at, "icons/a.png"))
        assertEquals("A file name can't start with a dot", checkFileName(core, at, ".env"))
        assertEquals(
            "A file name here has no \", \$ or control characters, and no @ before a letter",
            checkFileName(core, at, "a@b.png"),
        )
        assertNull(checkFileName(core, at, "Logo.png"))
        File(dir, "core/assets/img/other.png").writeText("o")
        reopen()
        // Names are compared without case, so OTHER.png clashes with other.png.
        assertEquals("This folder has a file with that name", checkFileName(core, at, "OTHER.png"))
        // With no module given there is nothing to compare against, so only the spelling rules
        // apply.
        assertNull(checkFileName(null, at, "OTHER.png"))
    }

    @Test
    fun checksFolderNames() {
        assertEquals("A folder name has no / or \\", checkFolderName(core, "img", "a/b"))
        assertEquals("A folder name can't start with a dot", checkFolderName(core, null, ".git"))
        assertEquals("This folder has one with that name", checkFolderName(core, null, "IMG"))
        // A folder name also clashes with a file of the same name in that place.
        assertEquals("This folder has one with that name", checkFolderName(core, null, "data.csv"))
        assertNull(checkFolderName(core, "img", "icons"))
    }

    @Test
    fun findsDestinationConflicts() {
        // Moving a file to the folder it is in, or to a top level that has no logo.png, is no
        // conflict.
        assertNull(destinationConflict(core, "img/logo.png", "img"))
        assertNull(destinationConflict(core, "img/logo.png", null))
        // core.copy adds an img/data.csv to the listing only, without a real file, to make the
        // clash.
        assertEquals("img has a data.csv already", destinationConflict(core.copy(files = core.files + AssetFile("img/data.csv", File("x"))), "data.csv", "img"))
        // Data.csv clashes with data.csv at the top, and the message uses the spelling of the file
        // being moved.
        assertEquals("The top of the assets has a Data.csv already", destinationConflict(core, "img/Data.csv", null))
    }

    @Test
    fun plansReferenceChangesAndCountsWhatStays() {
        // The plan lists only the steps whose source changes. u2 is absent although it names the
        // asset.
        val changes = planChanges(project, "m1", "core", "img/logo.png", "a.png")
        assertEquals(
            listOf(
                PipelineItem.UnitStep("u1", "tap \"assets/a.png\"\nsee \"core/assets/a.png\""),
                PipelineItem.InlineStep("s1", "inline-1", "show", "see \"core/assets/a.png\""),
            ),
            changes,
        )
        // For another module the bare "assets/…" paths stay: they name that module's own assets.
        assertEquals(
            PipelineItem.UnitStep("u1", "tap \"assets/img/logo.png\"\nsee \"core/assets/a.png\""),
            planChanges(project, "m2", "core", "img/logo.png", "a.png").first(),
        )
        // countReferences expects 1 for img/logo.png, the same count the rename notice gives as
        // staying, and 0 for a file nothing names.
        assertEquals(1, countReferences(project, "img/logo.png"))
        assertEquals(0, countReferences(project, "data.csv"))
    }

    @Test
    fun deleteMessages() {
        // The count picks the wording (0 means an empty folder, 1 is singular, more are plural),
        // and the last flag picks trash or deleting from the disk.
        assertEquals("The folder is empty; it moves to the trash.", deleteMessage("img", 0, true))
        assertEquals("img and the file in it are deleted from the disk. Flows that read it fail until it's back.", deleteMessage("img", 1, false))
        assertEquals("img and the 3 files in it move to the trash. Flows that read them fail until they're back.", deleteMessage("img", 3, true))
    }
}
