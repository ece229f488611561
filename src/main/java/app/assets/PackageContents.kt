/*
 * Groups packages, scenarios and flows with an expanded flag; counts items across all three lists
 * and checks whether any item's id is in a set.
 */
package app.assets

class Contents(val packages: List<FolderEntry>, val expanded: Boolean, val scenarios: List<FileItem>, val flows: List<ChainEntry>) {
    val itemCount: Int get() = packages.size + scenarios.size + flows.size
    fun containsAnyId(ids: Set<String>) = packages.any { it.id in ids } || scenarios.any { it.id in ids } || flows.any { it.id in ids }
}
