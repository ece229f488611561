package app.assets

import java.io.File

/** An asset file: its path under the assets folder and the file on disk. */
data class AssetFile(
  val path: String,
  val file: File,
)
