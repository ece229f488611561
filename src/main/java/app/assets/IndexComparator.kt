/*
 * Orders registry triples by their third element, the looked-up depth, ascending.
 */
package app.assets

class IndexComparator : Comparator<Triple<String, FocusItem, Int>> {
    override fun compare(a: Triple<String, FocusItem, Int>, b: Triple<String, FocusItem, Int>) =
        compareValues(a.third, b.third)
}
