/*
 * Turns key-down events from the assets tree into actions: undo, delete, clipboard, find usages,
 * arrow navigation, running the current item, and F6 move or rename. onKeyEvent checks keys in a
 * fixed order, and each handler returns true only when it consumed the event. Most handlers
 * resolve a target from the handler's route or scope and record it on store. Selected items change
 * the outcome: delete asks about the whole selection, while F6 and Alt+F7 do nothing.
 */
package app.assets

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import ge.devtool.app.storage.AppNotifications

/**
 * handleClipboardKey passes "is C" and "is X" as flags, so V arrives with both flags false.
 */
private val clipboardKeys = setOf(Key.C, Key.X, Key.V)
private val navigationKeys = setOf(
    Key.DirectionUp, Key.DirectionDown,
    Key.DirectionLeft, Key.DirectionRight,
    Key.MoveHome, Key.MoveEnd,
)

fun ShortcutHandler.onKeyEvent(event: KeyEvent): Boolean {
    // Key-up and repeat-type events return false, so only the key-down of a press acts.
    if (event.type != KeyEventType.KeyDown) return false
    val modifier = event.isMetaPressed || event.isCtrlPressed

    // Ctrl or Meta+Z without Shift is always consumed, even when undo gives null and nothing is
    // shown; Alt is not checked.
    if (event.key == Key.Z && modifier && !event.isShiftPressed) {
        val text = scope.undoActions().undoHandler()()
        if (text != null) AppNotifications.success(text)
        return true
    }

    // Checked before modifiers, so Ctrl+Delete or Alt+Backspace also delete.
    if (event.key == Key.Backspace || event.key == Key.Delete) return handleDeleteKey()

    // Any other Ctrl or Meta chord ends here, returning false rather than reaching navigation.
    if (modifier) return handleClipboardKey(event)
    if (event.isAltPressed) {
        // Every other Alt chord is left unhandled.
        return event.key == Key.F7 && !event.isShiftPressed && handleFindUsagesKey()
    }
    return handleNavKey(event)
}

private fun ShortcutHandler.handleNavKey(event: KeyEvent): Boolean {
    // Shift+arrow is not consumed here and falls through to the F6 check.
    if (event.key in navigationKeys && !event.isShiftPressed) {
        return handleAction(this, event.key)
    }
    if (event.key == Key.Enter || event.key == Key.NumPadEnter || event.key == Key.Spacebar) {
        return runCurrentAction(this)
    }
    // F6 acts only when nothing is selected.
    return if (store.selectedItems.isEmpty()) handleF6Key(event) else false
}

private fun ShortcutHandler.handleClipboardKey(event: KeyEvent): Boolean {
    if (!event.isShiftPressed && !event.isAltPressed && event.key in clipboardKeys) {
        return ClipboardActions.run {
            copySelection(this@handleClipboardKey, event.key == Key.C, event.key == Key.X)
        }
    }
    return false
}

private fun ShortcutHandler.handleF6Key(event: KeyEvent): Boolean {
    if (event.key != Key.F6) return false
    // Shift+F6 sets a rename target, plain F6 a move target.
    return if (event.isShiftPressed) handleShiftF6() else handleMoveKey()
}

private fun ShortcutHandler.handleDeleteKey(): Boolean {
    // With a selection, delete asks to delete the selected items instead of resolving a node.
    if (store.selectedItems.isNotEmpty()) {
        store.askToDeleteSelection()
        return true
    }
    // Without a resolvable node the key is left unhandled.
    val node = resolveNode(this) ?: return false
    store.setDeleteNode(node)
    return true
}

private fun ShortcutHandler.handleShiftF6(): Boolean {
    val destination = resolveDestination(this) ?: return false
    store.setRenameTarget(destination)
    return true
}

private fun ShortcutHandler.handleFindUsagesKey(): Boolean {
    if (store.selectedItems.isNotEmpty()) return false
    val unitKey = toQuery(this) ?: return false
    store.setUsagesTarget(unitKey)
    return true
}

private fun ShortcutHandler.handleMoveKey(): Boolean {
    val selection = resolveSelection() ?: return false
    store.setPickerAction(selection)
    return true
}

fun ShortcutHandler.resolveSelection(): FlowAction? {
    // A flow route gives MoveFlowToPackage(flow id); a pipeline route gives
    // MoveScenariosToFolder([file id], moduleId) only when the file has a moduleId; any other
    // route, or a missing flow or file, gives null.
    return when (val target = parseRoute(this).target) {
        is ModuleEvent.FlowRef -> scope.findFlow(target.id)?.let { FlowAction.MoveFlowToPackage(it.id) }
        is ModuleEvent.PipelineEvent -> scope.findFile(target.id)?.let { file ->
            file.moduleId?.let { FlowAction.MoveScenariosToFolder(listOf(file.id), it) }
        }
        else -> null
    }
}
