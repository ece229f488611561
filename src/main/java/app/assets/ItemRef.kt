/*
 * Sealed references to flows, scenarios and packages, each holding a string id.
 */
package app.assets

sealed class ItemRef {
    data class FlowRef(val id: String) : ItemRef()
    data class ScenarioRef(val id: String) : ItemRef()
    data class PackageRef(val id: String) : ItemRef()
    typealias FolderRef = PackageRef
}
