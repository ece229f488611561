/*
 * Holds one focusable row's sort index, enabled flag and enter/exit callbacks.
 */
package app.assets

class FocusItem(val index: Int, val enabled: Boolean?, val onEnter: (() -> Unit)?, val onExit: () -> Unit)
