/*
 * Says what a rename dialog is about: each case carries the value the rename handler needs and the
 * text the dialog shows.
 */
package app.assets

/**
 * What the rename picker renames. In the item renames, name is the item's id (what the model's
 * rename handlers take) and label the name shown.
 */
sealed class AssetLocator {
    data class FlowRename(val name: String, val label: String) : AssetLocator()
    data class PipelineRename(val name: String, val label: String) : AssetLocator()
    data class ChainRename(val name: String, val label: String) : AssetLocator()
    /** A unit folder. */
    data class FolderRename(val name: String, val label: String) : AssetLocator()
    data class ScenarioFolderRename(val name: String, val label: String) : AssetLocator()
    /**
     * Here id picks the module, and name is the module name that is shown and edited.
     */
    data class ModuleRename(val id: String, val name: String) : AssetLocator()
    data class ProjectRename(val name: String, val path: String) : AssetLocator()
    /** A file of a module's assets folder, by its path inside that folder. */
    data class AssetDestination(val module: String, val path: String) : AssetLocator()
}
