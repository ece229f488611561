/*
 * Tests the tag editor: the config dialog end to end against a project file, and TagEditorState
 * directly for adding, removing and committing tags. The dialog test writes a tab-separated
 * project.txt with one module, one scenario tagged smoke and ci, and a smoke tag with a
 * description. It then checks the tags that Save writes back and the scenario's remaining tags.
 */
package app.assets

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class ProjectConfigTest {
    /**
     * JUnit gives each test a new temp folder and cleans it up afterwards.
     */
    @TempDir
    lateinit var dir: File

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the tags editor adds a tag, deletes a used one and saves to the project`() = runComposeUiTest {
        File(dir, "project.txt").writeText(
            "module\tm1\tshop\nscenario\ts1\tm1\t\tcheckout\t1\tNONE\tsmoke,ci\ntag\tsmoke\t\tQuick checks\n",
        )
        val project = Project.load(dir)
        var closed = false
        setContent { ProjectConfigDialog(project) { closed = true } }

        onNodeWithTag("project.config.newTag").performClick()
        // "#Nightly Run" is expected to be saved as nightly-run: the # is dropped, the letters are
        // lower-cased and the space becomes a hyphen.
        onNodeWithContentDescription("New tag name").performTextInput("#Nightly Run")
        onNodeWithText("Add").performClick()
        onNodeWithContentDescription("Delete smoke").performClick()
        // The scenario s1 is the only user of smoke, so the dialog reports one test.
        onNodeWithText("Used by 1 test.").assertExists()
        onNodeWithText("Remove from all").performClick()
        onNodeWithText("Save").performClick()

        assertTrue(closed)
        assertEquals(listOf("ci"), project.scenarios.single().tags)
        // Reloading from disk shows the save reached the file: smoke is gone, ci was kept and
        // nightly-run was added.
        assertEquals(listOf("ci", "nightly-run"), Project.load(dir).tags.map { it.name })
    }

    /**
     * The tag lists after the declared tags name smoke and ci twice each. The editor lists both
     * and treats both as used.
     */
    private fun editor(vararg tags: TagEntry) =
        TagEditorState(tags.toList(), listOf(listOf("smoke", "ci"), listOf("smoke")), listOf(listOf("ci")))

    @Test
    fun `submitNewTag checks the name`() {
        val state = editor()
        state.open()
        state.newTag = "  "
        assertEquals(false, state.submitNewTag())
        // On failure submitNewTag returns false and leaves its message in selectedTag.
        assertEquals("Type a tag name.", state.selectedTag)
        state.newTag = "#Smoke"
        assertEquals(false, state.submitNewTag())
        // The typed name is normalised before the duplicate check, so #Smoke matches the smoke
        // already in the list.
        assertEquals("#smoke is already in the list.", state.selectedTag)
        state.newTag = "Release Gate"
        state.newTagWhere = " before a release "
        assertTrue(state.submitNewTag())
        // The description is trimmed, and a successful submit closes the new-tag form.
        assertEquals(TagEntry("release-gate", "before a release"), state.tags.last())
        assertEquals(false, state.isOpen)
    }

    @Test
    fun `requestRemove keeps kept tags, drops unused ones and asks for used ones`() {
        val state = editor(TagEntry("kept", keepWhenUnused = true))
        // requestRemove on a tag marked keepWhenUnused leaves it in the list.
        state.requestRemove("kept")
        state.open()
        state.newTag = "fresh"
        state.submitNewTag()
        // An unused tag is dropped at once, with no question and no pending removal.
        state.requestRemove("fresh")
        assertEquals(listOf("kept", "smoke", "ci"), state.tags.map { it.name })
        assertEquals(emptySet(), state.pendingRemovals)
        assertNull(state.errorMessage)

        state.requestRemove("smoke")
        // For a used tag the editor asks first: errorMessage holds the tag's name until
        // confirmDestructive moves it into pendingRemovals.
        assertEquals("smoke", state.errorMessage)
        state.confirmDestructive()
        assertEquals(setOf("smoke"), state.pendingRemovals)
        assertNull(state.errorMessage)
        // Adding the name again cancels its removal.
        state.open()
        state.newTag = "smoke"
        state.submitNewTag()
        assertEquals(emptySet(), state.pendingRemovals)
    }

    @Test
    fun `commitChanges adds the typed tag first and trims descriptions`() {
        val state = editor(TagEntry("smoke", "  quick  "))
        state.open()
        state.newTag = "ci"
        // The typed ci is already in the list, so the commit is refused with null.
        assertNull(state.commitChanges())
        state.newTag = "nightly"
        // The pending typed name is added before committing, and the tags come back in list order
        // with descriptions trimmed.
        val (tags, removed) = state.commitChanges()!!
        assertEquals(listOf(TagEntry("smoke", "quick"), TagEntry("ci"), TagEntry("nightly")), tags)
        assertEquals(emptySet(), removed)
    }
}
