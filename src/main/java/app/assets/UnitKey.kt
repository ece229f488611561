/*
 * Sealed set of three key kinds, each carrying an id and a label.
 */
package app.assets

sealed class UnitKey(val id: String, val label: String) {
    class PackageKey(id: String, label: String) : UnitKey(id, label)
    class UnitRef(id: String, label: String) : UnitKey(id, label)
    class ModuleKey(id: String, label: String) : UnitKey(id, label)
}
