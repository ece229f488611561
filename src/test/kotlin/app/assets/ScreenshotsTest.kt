/*
 * Tests the screenshots sidebar: finding the PNGs that belong to each unit and marking the ones
 * that no assertScreenshot step names, then previewing, sorting and deleting them in the UI. It
 * also tests the pure helpers behind the list. buildEntries handles sorting and step counts,
 * formatDate handles dates and toDisplayPath handles unit labels. The UI test first builds the
 * sidebar state with screenshotsOf. It then provides that state through sidebarStateLocal to a
 * ScreenshotsSection that runs on a real ShortcutHandler.
 */
package app.assets

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import org.junit.jupiter.api.io.TempDir

class ScreenshotsTest {
    @TempDir
    lateinit var dir: File

    /**
     * Creates the parent folders and writes the text, by default an empty file.
     */
    private fun write(path: String, text: String = "") = File(dir, path).apply { parentFile.mkdirs(); writeText(text) }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `unused screenshots are marked, a click previews one and Delete unused removes them`() = runComposeUiTest {
        // The unit asserts only home, so a stored old screenshot has no step naming it.
        write("shop/units/login.ds", "tap \"Sign in\"\nassertScreenshot \"home\"\n")
        // Screenshots are stored under screenshots/, then the unit's path without .ds, then the
        // platform folder, here android.
        val shots = File(dir, "screenshots/shop/units/login/android").apply { mkdirs() }
        listOf("home", "old").forEach { ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", File(shots, "$it.png")) }
        val project = Project.load(dir)
        val screenshots = screenshotsOf(project)
        val items = screenshots.value.items
        // Items come back in the order home, then old, and only old is flagged unused.
        assertEquals(listOf("home" to false, "old" to true), items.map { it.name to it.unused })
        assertEquals(listOf("shop/units/login.ds", "android"), listOf(items[0].flowPath, items[0].info.folder))
        // The label for a unit path is its file name without the .ds suffix.
        assertEquals("login", screenshots.value.labels["shop/units/login.ds"])

        // These keys start the screenshots section and the login unit's group expanded, so the
        // thumbnails are on screen at once.
        val state = ProjectTreeState(ProjectTreeConfig(mapOf("screenshots" to true, "screenshots:shop/units/login.ds" to true), emptyMap()))
        val callbacks = ShortcutCallbacks({}, { _, _ -> }, {}, { false }, { false }, {}, {})
        val handler = ShortcutHandler(project, state, null, callbacks, buildTreeModel(project, ""), null, {}, emptySet(), emptySet(), null, null)
        setContent { CompositionLocalProvider(sidebarStateLocal provides screenshots.value) { Column { ScreenshotsSection(handler) } } }

        onNodeWithText("old").performClick()
        onNodeWithText("Unused: no assertScreenshot step names it", substring = true).assertExists()
        onNodeWithTag("flows.screenshots.sort").performClick()
        onNodeWithText("Newest first").assertExists()
        onNodeWithContentDescription("Close preview").performClick()
        onNodeWithTag("flows.screenshots").performMouseInput { rightClick() }
        // The count in the entry is the number of unused screenshots, here one. After the
        // confirmation only old.png is deleted from disk and from the list.
        onNodeWithText("Delete unused (1)…").performClick()
        onNodeWithText("Yes").performClick()
        assertFalse(File(shots, "old.png").exists())
        onNodeWithText("old").assertDoesNotExist()
        onNodeWithText("home").assertExists()
    }

    @Test
    fun `the preview list follows its sort order and counts the steps`() {
        fun item(name: String, unused: Boolean, modified: Long) =
            FlowItem("m/units/u.ds", name, unused, ScreenshotFile(File(name), "ios", modified))
        val items = listOf(item("b", false, 1), item("c", true, 3), item("a", false, 2))
        val steps = listOf("b", "a", "b")
        // Every call uses the same steps, in which b is named twice and a once.
        fun names(order: SortOrder) = buildEntries(items, emptyMap(), order, steps).map { it.item.name }

        assertEquals(listOf("b", "c", "a"), names(SortOrder.Default))
        // Newest sorts by modified time, descending: c at 3, a at 2, b at 1. UnusedFirst puts c
        // first and keeps the given order b, a for the rest.
        assertEquals(listOf("c", "a", "b"), names(SortOrder.Newest))
        assertEquals(listOf("a", "b", "c"), names(SortOrder.Name))
        assertEquals(listOf("c", "b", "a"), names(SortOrder.UnusedFirst))
        val entries = buildEntries(items, mapOf("m/units/u.ds" to "Login"), SortOrder.Default, steps)
        // checks counts how often each name appears in the steps: b twice, c never, a once.
        assertEquals(listOf(2, 0, 1), entries.map { it.checks })
        assertEquals("Login", entries[0].unitLabel)
        // Without a label the path is shown: m/units/u.ds becomes m/u.
        assertEquals("m/u", buildEntries(items, emptyMap(), SortOrder.Default, steps)[0].unitLabel)
    }

    @Test
    fun `formatDate leaves the year out only for this year`() {
        val july = LocalDate.of(2024, 7, 11).atTime(10, 0).toInstant(ZoneOffset.UTC).toEpochMilli()
        // The year is left out when the date falls in the year of the given today, and written out
        // otherwise.
        assertEquals("Jul 11", formatDate(july, ZoneOffset.UTC, LocalDate.of(2024, 12, 31)))
        assertEquals("Jul 11, 2024", formatDate(july, ZoneOffset.UTC, LocalDate.of(2025, 1, 1)))
        // The zone decides the day: 02:00 UTC on Jan 1 is still Dec 31 in New York.
        val newYear = LocalDate.of(2025, 1, 1).atTime(2, 0).toInstant(ZoneOffset.UTC).toEpochMilli()
        assertEquals("Dec 31, 2024", formatDate(newYear, ZoneId.of("America/New_York"), LocalDate.of(2025, 1, 1)))
        // Epoch zero is formatted like any other date and gets its year.
        assertEquals("Jan 1, 1970", formatDate(0, ZoneOffset.UTC, LocalDate.of(2025, 1, 1)))
    }

    @Test
    fun `toDisplayPath drops the ds suffix and the first units segment`() {
        assertEquals("shop/auth/login", toDisplayPath("shop/units/auth/login.ds"))
        // Only the first units segment after the top folder is dropped. A leading units segment,
        // as in units/x.ds, is kept.
        assertEquals("shop/units/x", toDisplayPath("shop/units/units/x.ds"))
        assertEquals("units/x", toDisplayPath("units/x.ds"))
    }
}
