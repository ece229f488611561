// Stand-in for the device that runs units, scenarios and chains. No device is attached here: it
// takes each run and reports what it was asked to run, as a notification.
package app.assets

import ge.devtool.app.storage.AppNotifications

object DeviceStandIn {
    fun run(what: String, steps: List<String>) {
        AppNotifications.success("Run: $what", steps.joinToString(" → ").ifEmpty { "nothing to run" })
    }
}
