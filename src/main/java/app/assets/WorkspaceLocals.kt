/*
 * Provides WorkspaceCallbacks as a composition local, builds keys for module assets, and finds a
 * path's parent.
 */
package app.assets

import androidx.compose.runtime.compositionLocalOf

val LocalWorkspace = compositionLocalOf<WorkspaceCallbacks?> { null }

fun moduleAssetsKey(moduleId: String) = "module:$moduleId:assets"
fun assetKey(moduleId: String, relativePath: String) = "asset:$moduleId:$relativePath"
fun assetDirKey(moduleId: String, relativePath: String) = "assetdir:$moduleId:$relativePath"

/**
 * Example: "a/b/c" gives "a/b"; "c" gives null.
 */
fun parentDir(rel: String): String? = rel.substringBeforeLast('/', "").ifEmpty { null }
