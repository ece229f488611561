package app.assets

import java.io.File

/** What the panel can do to an asset; [enabled] is passed along with the actions. */
class AssetActions(
  val onOpen: (File) -> Unit,
  val onRename: (String, AssetFile) -> Unit,
  val onExport: (String, File, String, () -> Unit) -> Unit,
  val onMove: (File, String, () -> Unit) -> Unit,
  val onReveal: (File) -> Unit,
  val onDelete: (File) -> Unit,
  val enabled: Boolean,
)
