package app.assets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ge.devtool.app.ui.chrome.ConfirmDialog
import ge.devtool.app.ui.chrome.uiId

// region Delete confirmation (file / folder / all)
/**
 * Confirmation before deleting asset files. The message says whether they move to the trash or are
 * deleted from the disk, and warns that flows reading them fail until they're back.
 */
@Composable
fun DeleteConfirmation(
  target: DeleteTarget,
  assets: ModuleAssetsFolder,
  callbacks: WorkspaceCallbacks,
  onConfirm: () -> Unit = {},
  onDismiss: () -> Unit,
) {
  // Same flag as passed to deleteMessage, so every message names the same outcome.
  val once = if (callbacks.movesToTrash) "moves to the trash" else "is deleted from the disk"

  val (title, message, file) = when (target) {
    is DeleteTarget.FileTarget -> Triple(
      "Delete ${target.file.path}?",
      "The file $once. Flows that read assets/${target.file.path} fail until it's back.",
      target.file.file,
    )
    is DeleteTarget.FolderTarget -> {
      // The "/" keeps sibling names from matching: folder "img" counts "img/a.png" but not
      // "img2/b.png".
      val count = assets.files.count { it.path.startsWith(target.path + "/") }
      Triple(
        "Delete the folder ${target.path}?",
        deleteMessage(target.path, count, callbacks.movesToTrash),
        assets.folder.resolve(target.path),
      )
    }
    DeleteTarget.AllAssets -> Triple(
      "Delete the assets folder ${assets.moduleDir}/assets?",
      deleteMessage("${assets.moduleDir}/assets", assets.files.size, callbacks.movesToTrash),
      assets.folder,
    )
  }
  // On confirm the dialog closes first, then the caller's onConfirm runs, then deleteFile gets the
  // resolved file or folder.
  ConfirmDialog(
    title = title,
    message = message,
    confirmText = "Delete",
    dismissText = "Cancel",
    modifier = Modifier.uiId("flows.assets.delete"),
    onConfirm = {
      onDismiss()
      onConfirm()
      callbacks.deleteFile(file)
    },
    onDismiss = onDismiss,
  )
}

/** Message for deleting a folder — empty, one file, or many. */
fun deleteMessage(folder: String, count: Int, toTrash: Boolean): String {
  val verb = if (toTrash) "move to the trash" else "are deleted from the disk"
  // An empty folder is the only subject, hence the singular verb; otherwise folder and files take
  // the plural.
  return when (count) {
    0 -> "The folder is empty; it ${if (toTrash) "moves to the trash" else "is deleted from the disk"}."
    1 -> "$folder and the file in it $verb. Flows that read it fail until it's back."
    else -> "$folder and the $count files in it $verb. Flows that read them fail until they're back."
  }
}
// endregion
