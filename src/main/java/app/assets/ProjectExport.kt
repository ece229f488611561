package app.assets

import ge.devtool.app.storage.AppNotifications
import java.io.File
import java.time.LocalDate

/**
 * Returns null both on success and when no file was chosen; otherwise the error message.
 */
suspend fun exportProject(flowGraph: FlowGraph): String? {
    val target = chooseExportFile() ?: return null
    // Falls back to a fixed text when the exception has no message.
    return flowGraph.repository().exportArchive().invoke(target).exceptionOrNull()?.let { it.message ?: "Export failed" }
}

fun notifyExportResult(
    raw: Result<String>,
    projectName: String,
    moduleId: String,
    saveBundle: (String, String, String) -> Result<String> = ::saveBundleToFile,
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
