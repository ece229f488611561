package app.assets

/**
 * Only Assets defaults its folder to null; Units and Scenarios must pass folderId explicitly.
 */
sealed interface ProjectNode {
    data class Units(val moduleId: String, val folderId: String?) : ProjectNode
    data class Scenarios(val moduleId: String, val folderId: String?) : ProjectNode
    data class Assets(val moduleId: String, val folder: String? = null) : ProjectNode
    data class Module(val moduleId: String) : ProjectNode
    data class Chains(val moduleId: String) : ProjectNode
}
