/*
 * Pairs a module event with the name and location shown for it.
 */
package app.assets

data class UsageItem(
    val selection: ModuleEvent,
    val name: String,
    val where: String,
)
