/*
 * Turns arrow, Home and End keys into focus moves over an ordered list of rows, and lets
 * composables register focus items in a registry supplied through a composition local. navigate is
 * pure: it reads each row's key, depth and open flag and returns a RouteAction. ProvideFocusItem
 * keeps the registry map in step with composition.
 */
package app.assets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.input.key.Key

/**
 * Null by default, so ProvideFocusItem does nothing unless an ancestor provides a
 * ProjectTreeState.
 */
val LocalFocusRegistry = compositionLocalOf<ProjectTreeState?> { null }

val LocalFocusKeyHandler = compositionLocalOf<((String) -> Unit)?> { null }

// Maps a navigation key to the next focus action within the ordered rows.
fun navigate(rows: List<NavRow>, current: String?, key: Key): RouteAction {
    if (rows.isEmpty()) return RouteAction.None
    val at = rows.indexOfFirst { it.key == current }
    // A null or unknown current key jumps to the first row, whatever key was pressed.
    if (at < 0) return RouteAction.Go(rows.first().key)

    return when (key) {
        Key.DirectionDown -> rows.getOrNull(at + 1)
        Key.DirectionUp -> rows.getOrNull(at - 1)
        Key.MoveHome -> rows.first()
        Key.MoveEnd -> rows.last()
        // Right opens a closed row; on an open row it moves to the next row only if that row is
        // deeper, e.g. A(depth 0, open) then B(depth 1) gives Go(B); a null open flag gives None.
        Key.DirectionRight -> return rows[at].let { row ->
            when (row.open) {
                false -> RouteAction.Toggle(row.key)
                true -> rows.getOrNull(at + 1)?.takeIf { it.depth > row.depth }
                null -> null
            }
        }.toAction()
        // Left closes an open row; otherwise it goes to the nearest earlier row with smaller
        // depth, so B(depth 1) after A(depth 0) gives Go(A), and a depth-0 row gives None.
        Key.DirectionLeft -> return rows[at].let { row ->
            when {
                row.open == true -> RouteAction.Toggle(row.key)
                else -> rows.subList(0, at).lastOrNull { prev -> prev.depth < row.depth }
            }
        }.toAction()
        else -> return RouteAction.None
    }.toAction()
}

private fun NavRow?.toAction(): RouteAction = if (this != null) RouteAction.Go(key) else RouteAction.None

private fun Any?.toAction(): RouteAction = when (this) {
    is NavRow -> RouteAction.Go(key)
    is RouteAction -> this
    else -> RouteAction.None
}

@Composable
fun ProvideFocusItem(key: String, item: FocusItem) {
    val registry = LocalFocusRegistry.current ?: return

    SideEffect {
        registry.focusRegistry.items[key] = item
    }

    // When registry or key changes or the composable leaves, the old key's item and line offset
    // are removed.
    DisposableEffect(registry, key) {
        object : DisposableEffectResult {
            override fun dispose() {
                registry.focusRegistry.items.remove(key)
                registry.lineOffsets.remove(key)
            }
        }
    }
}
