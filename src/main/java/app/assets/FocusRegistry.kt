/*
 * Keeps focus items by key and lists them as rows sorted by a supplied depth map, dropping keys
 * without a depth.
 */
package app.assets

class FocusRegistry {
    val items = HashMap<String, FocusItem>()

    fun toOrderedList(depths: Map<String, Int>): List<NavRow> =
        items
            .mapNotNull { (k, v) -> depths[k]?.let { Triple(k, v, it) } }
            .sortedWith(IndexComparator())
            .map { (k, v) -> NavRow(k, v.index, v.enabled) }
}
