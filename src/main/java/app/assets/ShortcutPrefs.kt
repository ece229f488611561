/*
 * Keeps two maps of named on/off flags in a properties file under the user's home. save writes
 * them with the v. and s. prefixes, and load reads them back, split by prefix, into a
 * ProjectTreeConfig.
 */
package app.assets

import java.io.File
import java.util.Properties

/** The tree's open flags as loaded at start. */
class ProjectTreeConfig(
    private val visibility: Map<String, Boolean>,
    private val selection: Map<String, Boolean>,
) {
    fun visibilityFlags(): Map<String, Boolean> = visibility

    fun selectionFlags(): Map<String, Boolean> = selection
}

/** Keeps the tree's open flags across restarts, in a small file in the user's home. */
object ShortcutPrefs {
    private fun file() = File(System.getProperty("user.home"), ".project-tree/flags.properties")

    fun load(): ProjectTreeConfig {
        val props = Properties()
        // A missing file gives two empty maps.
        file().takeIf { it.isFile }?.reader()?.use { props.load(it) }
        // "v." keys hold the visibility flags and "s." keys the selection flags.
        fun flags(prefix: String) = props.stringPropertyNames()
            .filter { it.startsWith(prefix) }
            .associate { it.removePrefix(prefix) to (props.getProperty(it) == "true") }
        // Any value other than the text true reads as false.
        return ProjectTreeConfig(flags("v."), flags("s."))
    }

    fun save(flags: Map<String, Boolean>, allFlags: Map<String, Boolean>) {
        val props = Properties()
        flags.forEach { (key, value) -> props.setProperty("v.$key", value.toString()) }
        allFlags.forEach { (key, value) -> props.setProperty("s.$key", value.toString()) }
        val target = file()
        // The folder is made first, since the file's parent may not exist yet.
        target.parentFile.mkdirs()
        target.writer().use { props.store(it, null) }
    }
}
