package app.assets

/** A module's assets folder at [folderPath], with the callbacks that act on it. */
class AssetSession(
    val store: WorkspaceCallbacks,
    val folderPath: String,
    val folder: ModuleAssetsFolder,
    val callbacks: AssetActions,
)

/** The callbacks for the actions on the assets. */
class AssetActions(
    val onEntryEdit: (AssetFile) -> Unit,
    val onEntryDelete: (AssetFile) -> Unit,
    val onNameChange: (String) -> Unit,
    val onFolderChange: (String) -> Unit,
    val onDismiss: () -> Unit,
)
