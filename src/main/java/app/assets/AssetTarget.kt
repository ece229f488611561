package app.assets

/** The event an action fell on, with the file's old and new paths and parents. */
class AssetTarget(
    val target: ModuleEvent,
    val oldPath: String,
    val newPath: String,
    val oldParent: String?,
    val newParent: String,
    val note: String? = null,
)
