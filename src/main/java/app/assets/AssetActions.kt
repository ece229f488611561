package app.assets

import java.io.File

/** What the panel can do to an asset; [enabled] is passed along with the actions. */
class AssetActions(
  val onOpen: (File) -> Unit,
  val onRename: (String, AssetFile) -> Unit,
  val onExport: (String, File, String?, () -> Unit) -> Unit,
  val onMove: (File, String, () -> Unit) -> Unit,
  val onReveal: (File) -> Unit,
  val onDelete: (File) -> Unit,
  val enabled: Boolean,
)

/** A module's assets folder at [assetsPath], with the callbacks that act on it. */
class AssetSession(
    val workspace: WorkspaceCallbacks,
    val assetsPath: String,
    val moduleFolder: ModuleAssetsFolder,
    val actions: AssetActions2,
)

/** The callbacks for the actions on the assets. */
class AssetActions2(
    val onAddAsset: (AssetFile) -> Unit,
    val onDeleteAsset: (AssetFile) -> Unit,
    val onRenameAsset: (String?) -> Unit,
    val onDeleteFolder: (String) -> Unit,
    val onDismiss: () -> Unit,
)
