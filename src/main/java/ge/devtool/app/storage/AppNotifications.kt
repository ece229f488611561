/*
 * Holds the messages the window shows in a Compose state list, so adding or dismissing one updates
 * whatever reads the list. success and the error forms append, and dismiss removes.
 */
package ge.devtool.app.storage

import androidx.compose.runtime.mutableStateListOf

/** A message for the user: a title and an optional detail line. */
data class Notification(val title: String, val detail: String?, val isError: Boolean)

/** Messages for the window to show; the newest is last. */
object AppNotifications {
    val messages = mutableStateListOf<Notification>()

    fun success(title: String, detail: String? = null) {
        messages += Notification(title, detail, isError = false)
    }

    fun error(title: String, detail: String? = null) {
        messages += Notification(title, detail, isError = true)
    }

    /** An error with its cause; the cause is also printed under [source]. */
    fun error(source: String, title: String, cause: Throwable) {
        System.err.println("$source: $title")
        cause.printStackTrace()
        // The detail falls back to the cause's toString when the cause has no message.
        error(title, cause.message ?: cause.toString())
    }

    fun showError(title: String, detail: String) = error(title, detail)

    fun dismiss(notification: Notification) {
        // Removes the first equal message; since Notification is a data class, two messages with
        // the same fields are equal.
        messages -= notification
    }
}
