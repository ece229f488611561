package app.assets

/** A unit folder to be made in moduleId, under folder parentId (at the top when null); parentName names that folder. */
data class UnitFolderDraft(val parentId: String?, val parentName: String?, val moduleId: String)

/** A scenario folder to be made in moduleId, under folder (at the top when null); name names that folder. */
data class ScenarioFolderDraft(val moduleId: String, val folder: String?, val name: String?)
