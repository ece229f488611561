package app.assets

/**
 * One case per item kind; equality compares the kind and id.
 */
sealed class ItemRef {
    data class Flow(val id: String) : ItemRef()
    data class Scenario(val id: String) : ItemRef()
    data class Package(val id: String) : ItemRef()
}
