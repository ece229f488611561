/*
 * Creates tree state from saved preferences once, then saves its visibility and selection flags
 * whenever either changes.
 */
package app.assets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.drop

@Composable
fun rememberShortcutState(): ProjectTreeState {
    val state = remember { ProjectTreeState(ShortcutPrefs.load()) }
    LaunchedEffect(state) {
        // drop(1) skips the first emission, which only repeats the flags just loaded.
        snapshotFlow {
            (state.visibilityFlags) to (state.selectionFlags)
        }.drop(1).collect { (visibilityFlags, selectionFlags) ->
            ShortcutPrefs.save(
                flags = visibilityFlags,
                allFlags = selectionFlags,
            )
        }
    }
    return state
}
