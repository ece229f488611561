/*
 * Composition local for the ProjectSpec; null where no provider supplies one.
 */
package app.assets

import androidx.compose.runtime.compositionLocalOf

val LocalProjectSpec = compositionLocalOf<ProjectSpec?> { null }
