package app.assets

import androidx.compose.ui.geometry.Rect

/**
 * Bounds of a drop target for a module, optionally within a folder.
 */
data class DropZone(val moduleId: String, val folderId: String?, val bounds: Rect)
