package app.assets

import androidx.compose.ui.unit.dp

/**
 * A shared per-row visual state of a tree row.
 */
data class TreeRowLook(
  val active: Boolean = false,
  val multiSelected: Boolean = false,
  val contextMenuOpen: Boolean = false,
  val dropTarget: Boolean = false,
)

typealias RowState = TreeRowLook

/** Height of every row of the project tree. */
val TreeRowHeight = 26.dp
