package app.assets

/** What to delete: a single file, a path prefix (a folder), or the whole assets folder. */
sealed interface DeleteTarget {
  data class FileTarget(val file: AssetFile) : DeleteTarget

  /**
   * Gets "/" appended for prefix matching, so omit any trailing slash.
   */
  data class FolderTarget(val path: String) : DeleteTarget

  data object AllAssets : DeleteTarget
}
