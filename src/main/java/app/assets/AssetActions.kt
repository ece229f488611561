package app.assets

import java.io.File

/** What the panel can do to an asset; [movesToTrash] is passed along with the actions. */
class AssetActions(
  val onOpen: (File) -> Unit,
  val onCopy: (String, AssetFile) -> Unit,
  val onMove: (String, File, String?, () -> Unit) -> Unit,
  val onRename: (File, String, () -> Unit) -> Unit,
  val onReveal: (File) -> Unit,
  val onDelete: (File) -> Unit,
  val movesToTrash: Boolean,
)

/** A module's assets folder at [assetsPath], with the callbacks that act on it. */
class AssetSession(
    val workspace: WorkspaceCallbacks,
    val assetsPath: String,
    val moduleFolder: ModuleAssetsFolder,
    val actions: AssetBrowserActions,
)

/** The callbacks for the actions on the assets. */
class AssetBrowserActions(
    val onOpenAsset: (AssetFile) -> Unit,
    val onDeleteAsset: (AssetFile) -> Unit,
    val onNewFolder: (String?) -> Unit,
    val onDeleteFolder: (String) -> Unit,
    val onDeleteAll: () -> Unit,
)
