package app.assets

/** A unit folder to be made in module chainId, under folder key (at the top when null); label names that folder. */
data class ChainItemDraft(val key: String?, val label: String?, val chainId: String)

/** A scenario folder to be made in moduleId, under folder (at the top when null); name names that folder. */
data class ScenarioDraft(val moduleId: String, val folder: String?, val name: String?)
