package app.assets

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.storage.HostOs
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File

/**
 * Every getter below forwards to a member of handlers, so it reflects whatever that AssetActions
 * instance currently returns.
 */
class WorkspaceCallbacks(
    val modules: Map<String, ModuleAssetsFolder>,
    val createAssetsFolder: (String) -> Unit,
    val hasFilesToPaste: () -> Boolean,
    val pasteFiles: (String, String?) -> Unit,
    val addFiles: (String, String?) -> Unit,
    val createFolder: (String, String?, String) -> Unit,
    val handlers: AssetActions,
) {
    val openFile: (File) -> Unit get() = handlers.onOpen
    val copyAsset: (String, AssetFile) -> Unit get() = handlers.onCopy
    val moveOnDisk: (String, File, String?, () -> Unit) -> Unit get() = handlers.onMove
    val renameOnDisk: (File, String, () -> Unit) -> Unit get() = handlers.onRename
    val revealInFolder: (File) -> Unit get() = handlers.onReveal
    val deleteFile: (File) -> Unit get() = handlers.onDelete
    /**
     * Read from handlers on each access, never cached here.
     */
    val movesToTrash: Boolean get() = handlers.movesToTrash

    /** The modules that have an assets folder. */
    val moduleAssets: Map<String, ModuleAssetsFolder> get() = modules
}

/** The label of the entries that show a file or folder in the system's file manager. */
fun revealInFolderLabel(): String = if (HostOs.isMac()) "Reveal in file manager" else "Show in folder"

object LabelResources {
    /** The assets section's entry that shows the assets folder itself. */
    val openFolder: String get() = revealInFolderLabel()
}

/**
 * The asset callbacks of the project in [projectDir]: every module of [model] whose folder holds
 * an assets/ folder. The folders are read again after each change made here and whenever the
 * model's modules change. [clipboard] holds the files that are copied and pasted; [chooseFiles]
 * asks for the files to add.
 */
fun createWorkspace(
    projectDir: File,
    model: ExportContext,
    clipboard: () -> Clipboard = { Toolkit.getDefaultToolkit().systemClipboard },
    chooseFiles: () -> List<File> = ::chooseFilesToAdd,
): WorkspaceCallbacks {
    val version = mutableIntStateOf(0)
    val moduleDirs = derivedStateOf { model.modules.map { it.id to it.name } }
    val scanned = derivedStateOf {
        version.intValue
        moduleDirs.value.mapNotNull { (id, dir) -> readAssets(projectDir, dir)?.let { id to it } }.toMap()
    }
    val modules = object : AbstractMap<String, ModuleAssetsFolder>() {
        override val entries get() = scanned.value.entries
    }

    fun assetsDir(moduleId: String, folder: String? = null): File {
        val module = model.modules.firstOrNull { it.id == moduleId } ?: error("The project has no module $moduleId")
        val assets = File(projectDir, module.name).resolve("assets")
        return if (folder != null) assets.resolve(folder) else assets
    }

    // Runs a change on the disk and reads the folders again; a failure is shown, not thrown.
    fun change(title: String, block: () -> Unit): Boolean {
        val result = runCatching(block).onFailure { AppNotifications.error("Assets", title, it) }
        version.intValue++
        return result.isSuccess
    }

    fun copyInto(moduleId: String, folder: String?, files: List<File>, title: String) = change(title) {
        files.forEach { it.copyRecursively(assetsDir(moduleId, folder).resolve(it.name)) }
    }

    val toTrash = host(Desktop.Action.MOVE_TO_TRASH) != null
    return WorkspaceCallbacks(
        modules = modules,
        createAssetsFolder = { moduleId ->
            change("Couldn't make the assets folder") { check(assetsDir(moduleId).mkdirs()) { "It exists already" } }
        },
        hasFilesToPaste = { clipboard().isDataFlavorAvailable(DataFlavor.javaFileListFlavor) },
        pasteFiles = { moduleId, folder ->
            @Suppress("UNCHECKED_CAST")
            val files = clipboard().getData(DataFlavor.javaFileListFlavor) as List<File>
            copyInto(moduleId, folder, files, "Couldn't paste")
        },
        addFiles = { moduleId, folder ->
            val files = chooseFiles()
            if (files.isNotEmpty()) copyInto(moduleId, folder, files, "Couldn't add the files")
        },
        createFolder = { moduleId, parent, name ->
            change("Couldn't make the folder $name") { check(assetsDir(moduleId, parent).resolve(name).mkdirs()) { "It exists already" } }
        },
        handlers = AssetActions(
            onOpen = { file -> change("Couldn't open ${file.name}") { checkNotNull(host(Desktop.Action.OPEN)) { "No program opens files here" }.open(file) } },
            onCopy = { _, asset -> clipboard().setContents(FileSelection(listOf(asset.file)), null) },
            // The references follow (then) only once the file is in its new place.
            onMove = { moduleId, file, newParent, then ->
                val moved = change("Couldn't move ${file.name}") {
                    check(file.renameTo(assetsDir(moduleId, newParent).resolve(file.name))) { "The file stays where it is" }
                }
                if (moved) then()
            },
            onRename = { file, name, then ->
                val renamed = change("Couldn't rename ${file.name}") {
                    check(file.renameTo(file.resolveSibling(name))) { "The file keeps its name" }
                }
                if (renamed) then()
            },
            onReveal = { file -> change("Couldn't show ${file.name}") { reveal(file) } },
            onDelete = { file ->
                change("Couldn't delete ${file.name}") {
                    check(if (toTrash) Desktop.getDesktop().moveToTrash(file) else file.deleteRecursively()) { "It is still there" }
                }
            },
            movesToTrash = toTrash,
        ),
    )
}

/** The assets/ folder of the module folder [moduleDir], or null when it has none. */
internal fun readAssets(projectDir: File, moduleDir: String): ModuleAssetsFolder? {
    val folder = File(projectDir, moduleDir).resolve("assets")
    if (!folder.isDirectory) return null
    val inside = folder.walkTopDown().drop(1).toList()
    fun pathOf(file: File) = file.relativeTo(folder).invariantSeparatorsPath
    return ModuleAssetsFolder(
        folder,
        moduleDir,
        inside.filter { it.isFile }.map { AssetFile(pathOf(it), it) }.sortedBy { it.path },
        inside.filter { it.isDirectory }.map(::pathOf).sorted(),
    )
}

/** The system's file manager and programs, when they can do [action] here. */
private fun host(action: Desktop.Action): Desktop? =
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action)) Desktop.getDesktop() else null

/** Shows [file] in the file manager; where it can't point at a file, its folder opens. */
private fun reveal(file: File) {
    host(Desktop.Action.BROWSE_FILE_DIR)?.let { return it.browseFileDirectory(file) }
    checkNotNull(host(Desktop.Action.OPEN)) { "No file manager here" }.open(file.parentFile)
}

private fun chooseFilesToAdd(): List<File> {
    val dialog = FileDialog(null as Frame?, "Add files", FileDialog.LOAD)
    dialog.isMultipleMode = true
    dialog.isVisible = true
    return dialog.files.toList()
}

/** Files on the clipboard, as file managers put them there. */
private class FileSelection(private val files: List<File>) : Transferable {
    override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
    override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
    override fun getTransferData(flavor: DataFlavor): Any =
        if (isDataFlavorSupported(flavor)) files else throw UnsupportedFlavorException(flavor)
}
