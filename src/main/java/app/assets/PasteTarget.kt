/*
 * Says where pasted items go: into a module's units, scenarios or assets, optionally inside a
 * folder, or into a module or its chains as a whole.
 */
package app.assets

/**
 * Only Assets defaults its folder to null; Units and Scenarios must pass folderId explicitly.
 */
sealed interface PasteTarget {
    data class Units(val moduleId: String, val folderId: String?) : PasteTarget
    data class Scenarios(val moduleId: String, val folderId: String?) : PasteTarget
    data class Assets(val moduleId: String, val folder: String? = null) : PasteTarget
    data class Module(val moduleId: String) : PasteTarget
    data class Chains(val moduleId: String) : PasteTarget
}
