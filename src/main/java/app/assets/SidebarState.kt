package app.assets

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import java.io.File

/**
 * Shared through sidebarStateLocal rather than passed as parameters.
 */
public class SidebarState(
  public val items: List<FlowItem2>,
  public val labels: Map<String, String>,
  public val tags: List<String>,
  public val onAction: () -> Unit,
)

/** A saved screenshot: the unit it belongs to, its name, and whether no assertScreenshot step names it. */
data class FlowItem(val flowPath: String, val name: String, val unused: Boolean, val info: ScreenshotFile)

typealias FlowItem2 = FlowItem

/** A screenshot's file, the folder it sits in under its unit, and its time in epoch millis. */
data class ScreenshotFile(val file: File, val folder: String, val modified: Long)

private val pictureExtensions = setOf("png", "jpg", "jpeg")

/** `assertScreenshot "login"`, `assertScreenshot: login` or `assertScreenshot("login.png")` name the picture `login`. */
private val assertScreenshotStep = Regex("""assertScreenshot\W+([\w-]+)""")

/**
 * The screenshots of the project's screenshots/ folder: `screenshots/<unit path>/<folder>/<name>.png`
 * belongs to the unit `<unit path>.ds`. A picture is unused when no assertScreenshot step of
 * [sources] (the unit sources) names it. onAction deletes the unused pictures, then calls [onChanged].
 */
fun loadSidebarState(projectFolder: File, sources: List<String>, labels: Map<String, String>, onChanged: () -> Unit): SidebarState {
    val root = projectFolder.resolve("screenshots")
    val named = sources.flatMap { source -> assertScreenshotStep.findAll(source).map { it.groupValues[1] } }
    val items = root.walk()
        .filter { it.isFile && it.extension.lowercase() in pictureExtensions }
        .map { it.relativeTo(root).invariantSeparatorsPath.split('/') to it }
        // Pictures outside a <unit>/<folder> pair belong to no unit.
        .filter { (parts, _) -> parts.size >= 3 }
        .sortedBy { (parts, _) -> parts.joinToString("/") }
        .map { (parts, file) ->
            val name = file.nameWithoutExtension
            FlowItem(parts.dropLast(2).joinToString("/") + ".ds", name, name !in named, ScreenshotFile(file, parts[parts.size - 2], file.lastModified()))
        }
        .toList()
    return SidebarState(items, labels, named) {
        items.filter { it.unused }.forEach { it.info.file.delete() }
        onChanged()
    }
}

/** The open project's screenshots, read again when its units change and after "Delete unused". */
fun screenshotsOf(project: Project): State<SidebarState> {
    val deletes = mutableIntStateOf(0)
    return derivedStateOf {
        deletes.intValue
        val units = project.flows
        val labels = units.associate { ProjectStore.unitPath(project.entries, it) to it.name }
        loadSidebarState(project.folder, units.map { it.source }, labels) { deletes.intValue++ }
    }
}
