package app.assets

/**
 * Only Assets defaults its folder to null; Units and Scenarios must pass folderId explicitly.
 */
sealed interface ProjectNode2 {
    data class Units(val moduleId: String, val folderId: String?) : ProjectNode2
    data class Scenarios(val moduleId: String, val folderId: String?) : ProjectNode2
    data class Assets(val moduleId: String, val folder: String? = null) : ProjectNode2
    data class Module(val moduleId: String) : ProjectNode2
    data class Chains(val moduleId: String) : ProjectNode2
}
