package app.assets

/**
 * A shared per-row visual state of a tree row.
 */
data class TreeRowLook(
  val active: Boolean = false,
  val multiSelected: Boolean = false,
  val contextMenuOpen: Boolean = false,
  val dropTarget: Boolean = false,
)
