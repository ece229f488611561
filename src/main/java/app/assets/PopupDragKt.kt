/*
 * Connects list items to a shared FocusState for drag-and-drop with a floating label.
 * trackItemBounds registers each item's root bounds as a DropZone under its key. dragSelect sends
 * drag start, movement, end and cancel into the same FocusState. showDragPopup reads pages and
 * anchor back from it to draw IconTooltip near the pointer. Both modifiers need the same
 * FocusState instance, or drops cannot be matched against the registered zones.
 */
package app.assets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconDef

import kotlin.math.roundToInt

@Composable
internal fun Modifier.trackItemBounds(
    focusState: FocusState,
    key: String,
    moduleId: String,
    folderId: String?,
): Modifier {
    // Keyed on key, so the handler is removed when the item leaves composition or its key changes.
    // Without this, a stale zone would stay registered as a drop target.
    DisposableEffect(key) {
        onDispose {
            focusState.removeHandler(key)
        }
    }
    // Runs on every layout pass, so the zone follows scrolling and resizing. boundsInRoot puts
    // every zone in the same root space as the pointer positions that dragSelect sends.
    return this.onGloballyPositioned { coords ->
        focusState.registerHandler(key, DropZone(moduleId, folderId, coords.boundsInRoot()))
    }
}

@Composable
internal fun Modifier.dragSelect(
    focusState: FocusState,
    key: String,
    dragKey: String,
    getSelection: () -> List<String>,
    onDragEnd: (List<String>, DropZone) -> Unit,
): Modifier {
    // Root position of this element, used to map pointer positions into root coordinates.
    var position by remember { mutableStateOf(androidx.compose.ui.geometry.Offset.Zero) }
    // rememberUpdatedState lets the long-lived pointerInput coroutine call the newest lambdas
    // without restarting an active gesture when callers pass new ones.
    val getSelectionState = rememberUpdatedState(getSelection)
    val onDragEndState = rememberUpdatedState(onDragEnd)

    // Resets only when this element owns the current drag, so disposing some other item does not
    // cancel it.
    DisposableEffect(key) {
        onDispose {
            if (focusState.selectedKey == key) {
                focusState.reset()
            }
        }
    }

    return this
        .onGloballyPositioned { position = it.positionInRoot() }
        .pointerInput(key, dragKey) {
            // Gesture positions are local to this element, and adding position converts them to
            // root space. For an element at (100, 40) and a pointer at local (5, 8), the root
            // point is (105, 48). onDragEnd calls the callback only when takeSelection returns a
            // selection and drop pair.
            detectDragGestures(
                onDragStart = { focusState.setSnapshot(getSelectionState.value(), dragKey, key, position, position + it) },
                onDragEnd = {
                    focusState.takeSelection()?.let { (selection, drop) ->
                        onDragEndState.value(selection, drop)
                    }
                },
                onDragCancel = focusState::reset,
                onDrag = { change, _ ->
                    change.consume()

                    focusState.refocus(
                        position + change.position
                    )
                },
            )
        }
}

@Composable
fun showPopup(text: String, def: IconDef, offset: androidx.compose.ui.geometry.Offset) {
    val density = LocalDensity.current
    // Moves right by 14 dp and up by 10 dp. At density 2 that is +28 px and -20 px, rounded to
    // whole pixels for IntOffset.
    val posX = with(density) { (offset.x + PopupSpacing.horizontal().toPx()).roundToInt() }
    val posY = with(density) { (offset.y - PopupSpacing.vertical().toPx()).roundToInt() }
    Popup(offset = IntOffset(posX, posY)) {
        IconTooltip(text, def)
    }
}

@Composable 
fun showDragPopup(
    focusState: FocusState,
    key: String,
    def: IconDef,
    getText: (List<String>) -> String,
) {
    // Draws nothing without pages, or when this call site's key is not the selected key. This way
    // only the element that started the drag shows the label.
    val selection = focusState.pages ?: return
    if (focusState.selectedKey != key)
        return

    // The anchor is shifted by originOffset before the popup offset is applied.
    showPopup(getText(selection), def, focusState.anchor - focusState.originOffset)
}

/** Distance of the drag popup from the pointer: right by [horizontal], up by [vertical]. */
object PopupSpacing {
    fun horizontal(): Dp = 14.dp
    fun vertical(): Dp = 10.dp
}

/** The drag popup's body: the dragged kind's icon and [text] in a small pill. */
@Composable
fun IconTooltip(text: String, def: IconDef) {
    // clip comes before background so the fill follows the shape, and border draws its outline
    // with the same shape.
    Row(
        Modifier.clip(ConductorChromeTokens.shape)
            .background(ConductorChromeTokens.bg3)
            .border(1.dp, ConductorChromeTokens.border, ConductorChromeTokens.shape)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(def, size = 12.dp, tint = ConductorChromeTokens.textDim)
        Text(text, color = ConductorChromeTokens.text, fontSize = 12.sp)
    }
}
