@file:OptIn(ExperimentalComposeUiApi::class)

package app.assets

import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription

import ge.devtool.app.ui.chrome.focusRing

/**
 * The shared interaction contract of keyboard-navigable rows: focus ring, hover callbacks,
 * single-click select, double-click open, Enter/Space activation, and semantics
 * (role=button, contentDescription).
 */

/** When a registry id is present, a row is active only if it matches that id and is not hovered;
 * otherwise the passed `active` flag decides. */
@Composable
internal fun isRowActive(itemId: String?, active: Boolean, hovered: Boolean): Boolean {
    // An active row is never reported for a null itemId while the registry holds an id, and
    // hovering over the matching row also clears it.
    val selectedRoute = LocalFocusRegistry.current?.selectedRoute
    if (selectedRoute != null) return itemId != null && itemId == selectedRoute && !hovered
    return active
}

/** The single shared row interaction modifier used by every indexed tree/trail. */
@Composable
internal fun Modifier.treeRowModifier(
  itemId: String?,
  contentDescription: String,
  active: Boolean,
  onHoverChange: (Boolean) -> Unit,
  onSingleClick: (ctrl: Boolean) -> Unit,
  onDoubleClick: (() -> Unit)?,
  onContextMenu: (() -> Unit)?,
): Modifier {
  // The same source feeds focusable and collectIsFocusedAsState, so the focus ring follows this
  // row's own focus.
  val interactionSource = remember { MutableInteractionSource() }
  val viewConfiguration = LocalViewConfiguration.current
  val doubleTapTimeoutMillis = viewConfiguration.doubleTapTimeoutMillis
  // Per-row last-click memory for double-click recognition.
  var lastClickMillis by remember { mutableStateOf(0L) }
  val isFocused by interactionSource.collectIsFocusedAsState()
  val focusRequester = remember { FocusRequester() }
  val focusNavigationKeyHandler = LocalFocusKeyHandler.current
  return this
    .onPointerEvent(PointerEventType.Enter) { onHoverChange(true) }
    .onPointerEvent(PointerEventType.Exit) { onHoverChange(false) }
    .onPointerEvent(PointerEventType.Press) { event ->
      if (event.button != PointerButton.Primary || event.changes.any { it.isConsumed }) return@onPointerEvent
      // Either Meta or Ctrl counts as the toggle modifier.
      val ctrl = event.keyboardModifiers.isMetaPressed || event.keyboardModifiers.isCtrlPressed
      val now = System.currentTimeMillis()
      // A modified click never counts as a double. Since lastClickMillis starts at 0, a first
      // click is always single. With a 300 ms timeout, clicks at 1000 and 1250 form a double; a
      // third at 1400 is compared against 0 and is single.
      val isDoubleClick =
        !ctrl && now - lastClickMillis <= doubleTapTimeoutMillis
      // The second click of a double must restart the sequence (a triple click = single + double).
      lastClickMillis = if (isDoubleClick) 0L else now
      // Click selects: report the clicked row's id.
      onHoverChange(false)
      // Only plain clicks on rows with an id are reported to the key handler; modified clicks
      // leave it untouched.
      if (!ctrl && itemId != null) focusNavigationKeyHandler?.invoke(itemId)
      when {
        // A double left-click opens the item.
        isDoubleClick && onDoubleClick != null -> onDoubleClick()
        // Without an open action, a double click opens the context menu; with neither, it falls
        // through to a single click with ctrl false.
        isDoubleClick && onContextMenu != null -> onContextMenu()
        else -> onSingleClick(ctrl)
      }
    }
    .focusRequester(focusRequester)
    .focusable(interactionSource = interactionSource)
    .onKeyEvent { handleRowKey(it, onSingleClick, onContextMenu) }
    // Focus ring while the row has keyboard focus.
    .then(if (isFocused) Modifier.focusRing() else Modifier)
    .semantics(mergeDescendants = false) {
      role = Role.Button
      this.contentDescription = contentDescription
      if (active) selected = true
    }
}

/** Invokes [onClick] on a primary-button press and consumes the event. Returns the modifier
 * unchanged when [onClick] is null. */
internal fun Modifier.onPrimaryPress(onClick: (() -> Unit)?): Modifier =
  if (onClick == null) this else this.onPointerEvent(PointerEventType.Press) { event ->
    if (event.button != PointerButton.Primary) return@onPointerEvent
    onClick()
    // Consuming here makes the treeRowModifier press handler skip this event.
    event.changes.forEach { it.consume() }
  }

/** Enter/Space on key down activates the row; returns whether the event was handled. */
private fun handleRowKey(
  event: KeyEvent,
  onSingleClick: (ctrl: Boolean) -> Unit,
  onContextMenu: (() -> Unit)?,
): Boolean {
  val activationKey = event.key == Key.Enter || event.key == Key.Spacebar
  if (event.type != KeyEventType.KeyDown || !activationKey) return false
  // Keyboard activation prefers the context menu when one exists, unlike a pointer single click.
  if (onContextMenu != null) {
    onContextMenu()
  } else {
    onSingleClick(event.isMetaPressed || event.isCtrlPressed)
  }
  return true
}
