/*
 * Tells whether the JVM runs on macOS, from the os.name property.
 */
package ge.devtool.app.storage

object HostOs {
    fun isMac(): Boolean = System.getProperty("os.name").lowercase().startsWith("mac")
}
