/*
 * Composition local holding an optional (String, Int) callback, null unless provided.
 */
package app.assets

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

val LocalShortcutAction: ProvidableCompositionLocal<((String, Int) -> Unit)?> =
    compositionLocalOf { null }
