package app.assets

import ge.devtool.app.storage.AppNotifications
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.time.LocalDate
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Returns null both on success and when no file was chosen; otherwise the error message.
 */
suspend fun exportProject(flowGraph: FlowGraph): String? {
    // The modal save dialog blocks its thread, so it is shown off the window's own.
    val target = withContext(Dispatchers.IO) { chooseExportFile() } ?: return null
    // Falls back to a fixed text when the exception has no message.
    return flowGraph.repository().exportArchive().invoke(target).exceptionOrNull()?.let { it.message ?: "Export failed" }
}

fun notifyExportResult(
    raw: Result<String>,
    projectName: String,
    moduleId: String,
    saveBundle: (String, String, String) -> Result<String?> = ::saveBundleToFile,
) {
    // A failed raw result skips saveBundle; exceptions thrown by saveBundle are captured too.
    val result = if (raw.isSuccess) {
        runCatching { saveBundle(raw.getOrThrow(), projectName, moduleId).getOrThrow() }
    } else raw
    if (result.isSuccess) result.getOrNull()?.let { AppNotifications.success("Exported $projectName", it) }
    result.exceptionOrNull()?.let { AppNotifications.error("ProjectExport", "Couldn't export $projectName", it) }
}

/**
 * Picker exceptions are treated like cancellation and yield null.
 */
private fun chooseExportFile(): File? = runCatching {
    FilePicker.saveFile("Export Project", "devtool-project-${LocalDate.now()}.zip")
}.getOrNull()

/** Writes [bundle] to the file the user picks; its path, or null when none was picked. */
fun saveBundleToFile(bundle: String, name: String, title: String): Result<String?> = runCatching {
    FilePicker.saveFile(title, "$name.json")?.also { it.writeText(bundle) }?.path
}

/** The host's save dialog. */
object FilePicker {
    /** The file picked to save to, or null when the dialog was cancelled. */
    fun saveFile(title: String, fileName: String): File? {
        val dialog = FileDialog(null as Frame?, title, FileDialog.SAVE)
        dialog.file = fileName
        dialog.isVisible = true
        return dialog.file?.let { File(dialog.directory, it) }
    }
}

/** Zips the project folder into the file it is given. */
fun Project.exportArchive(): (File) -> Result<Unit> = { target ->
    runCatching {
        ZipOutputStream(target.outputStream()).use { zip ->
            folder.walkTopDown().filter { it.isFile && it != target }.forEach { file ->
                zip.putNextEntry(ZipEntry(file.relativeTo(folder).invariantSeparatorsPath))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }
}
