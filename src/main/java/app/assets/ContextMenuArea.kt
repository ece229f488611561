/*
 * Provides the right-click and dropdown menus. ContextMenuArea keeps the pointer position and
 * builds the entry list on a secondary press, then hands that list to DropdownMenu, which draws it
 * with MenuPopup and MenuActionRow. Whether the menu is open depends only on the remembered list
 * being non-null. Submenus are nested popups beside their row, and they share the root's onDone,
 * so any action or Escape closes the whole tree. The wrappers under other names all lead to
 * ContextMenuArea.
 */
package app.assets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlin.math.roundToInt

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconDef
import ge.devtool.app.ui.chrome.uiId

/** One entry of a context or dropdown menu: an action (optionally with a submenu) or a divider. */
sealed class MenuEntry {
    /**
     * When children is not empty, a click opens or closes the children and onClick is not called.
     */
    class MenuAction(
        val label: String,
        val icon: IconDef? = null,
        val shortcut: String? = null,
        val enabled: Boolean = true,
        val primary: Boolean = false,
        val danger: Boolean = false,
        val children: List<MenuEntry> = emptyList(),
        val onClick: () -> Unit = {},
    ) : MenuEntry()

    object DividerMenuItem : MenuEntry()

    companion object {
        // Divider is the same object as DividerMenuItem, so either name matches the divider branch
        // of a when.
        val Divider = DividerMenuItem
    }
}

typealias MenuItem = MenuEntry
typealias ContextMenuItem = MenuEntry

/**
 * Wraps [content] so a secondary click opens the menu of [items] at the pointer. The entries are
 * built once, when the menu opens; [content] is told whether the menu is open.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ContextMenuArea(items: () -> List<MenuEntry>, content: @Composable (menuOpen: Boolean) -> Unit) {
    // Null while closed; dismissing sets it back to null, and that alone closes the menu.
    var entries by remember { mutableStateOf<List<MenuEntry>?>(null) }
    var at by remember { mutableStateOf(IntOffset.Zero) }
    Box(Modifier.onPointerEvent(PointerEventType.Press) { event ->
        if (event.button != PointerButton.Secondary) return@onPointerEvent
        // The position is measured in this Box, the same layout the popup's offset starts from,
        // and is rounded to whole pixels.
        val pos = event.changes.first().position
        at = IntOffset(pos.x.roundToInt(), pos.y.roundToInt())
        entries = items()
    }) {
        content(entries != null)
        entries?.let { DropdownMenu(it, at, onDismiss = { entries = null }) }
    }
}

/** [ContextMenuArea] under the name the asset rows and the project root row use. */
@Composable
fun DropdownMenu(menu: () -> List<MenuEntry>, content: @Composable (menuOpen: Boolean) -> Unit) =
    ContextMenuArea(menu, content)

/** [ContextMenuArea] under the name the module rows and section headers use. */
@Composable
fun ExpandablePanel(menuBuilder: () -> List<MenuEntry>, content: @Composable (menuOpen: Boolean) -> Unit) =
    ContextMenuArea(menuBuilder, content)

/** [ContextMenuArea] under the name the screenshots section uses. */
@Composable
fun ContextMenuHost(entries: () -> List<MenuEntry>, content: @Composable (menuOpen: Boolean) -> Unit) =
    ContextMenuArea(entries, content)

/**
 * The open menu: a popup at [offset] from the enclosing layout listing [entries]. Clicking outside,
 * Escape or running an action calls [onDismiss]; an entry with children opens them beside it.
 */
@Composable
fun DropdownMenu(
    entries: List<MenuEntry>,
    offset: IntOffset = IntOffset.Zero,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) = MenuPopup(entries, offset, onDismiss, modifier)

/**
 * The menu's popup. A [submenu] takes no focus and stays until its entry is clicked again or the
 * menu closes, so the other entries keep working while it is open.
 */
@Composable
private fun MenuPopup(
    entries: List<MenuEntry>,
    offset: IntOffset,
    onDone: () -> Unit,
    modifier: Modifier,
    submenu: Boolean = false,
) {
    // Index of the entry whose submenu is open, if any.
    var openChild by remember { mutableStateOf<Int?>(null) }
    // takeUnless gives a submenu no dismiss handler of its own, so it closes only through onDone
    // or its entry's toggle.
    Popup(
        offset = offset,
        onDismissRequest = onDone.takeUnless { submenu },
        properties = PopupProperties(focusable = !submenu, dismissOnClickOutside = !submenu),
        onKeyEvent = { if (it.key == Key.Escape && it.type == KeyEventType.KeyDown) { onDone(); true } else false },
    ) {
        Column(
            modifier.uiId("menu")
                .widthIn(min = 180.dp)
                .width(IntrinsicSize.Max)
                .background(ConductorChromeTokens.bg2, ConductorChromeTokens.shape)
                .border(1.dp, ConductorChromeTokens.border, ConductorChromeTokens.shape)
                .padding(vertical = 4.dp),
        ) {
            entries.forEachIndexed { index, entry ->
                when (entry) {
                    MenuEntry.DividerMenuItem -> Box(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(ConductorChromeTokens.border),
                    )
                    is MenuEntry.MenuAction -> Box {
                        // The row's width in pixels, 0 until the row is first measured; it places
                        // the submenu at the row's right edge.
                        var width by remember { mutableStateOf(0) }
                        MenuActionRow(entry, Modifier.onSizeChanged { width = it.width }) {
                            if (entry.children.isNotEmpty()) {
                                // Only one index is kept, so opening another entry's submenu
                                // closes the one already open.
                                openChild = if (openChild == index) null else index
                            } else {
                                // The menu is closed before the action runs, so it stays closed
                                // even if onClick throws.
                                onDone()
                                entry.onClick()
                            }
                        }
                        if (openChild == index) {
                            // The offset is taken from this Box, so the submenu's top-left corner
                            // sits at the row's top-right corner; e.g. a 200 px row puts it at x =
                            // 200.
                            MenuPopup(entry.children, IntOffset(width, 0), onDone, Modifier, submenu = true)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MenuActionRow(entry: MenuEntry.MenuAction, modifier: Modifier, onClick: () -> Unit) {
    val color = when {
        // A disabled entry is faint even when it is marked danger, because the enabled check comes
        // first.
        !entry.enabled -> ConductorChromeTokens.textFaint
        entry.danger -> ConductorChromeTokens.fail
        else -> ConductorChromeTokens.text
    }
    Row(
        modifier.fillMaxWidth()
            .clickable(enabled = entry.enabled, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 14 dp slot stays in place, empty, when there is no icon, so all labels line up.
        Box(Modifier.size(14.dp)) {
            // A primary entry turns only its icon indigo; the label keeps the normal colour.
            val tint = if (entry.primary && entry.enabled) ConductorChromeTokens.indigo else color
            entry.icon?.let { Icon(it, size = 14.dp, tint = tint) }
        }
        Text(entry.label, color = color, fontSize = 13.sp)
        Spacer(Modifier.weight(1f))
        entry.shortcut?.let { Text(it, color = ConductorChromeTokens.textMuted, fontSize = 12.sp) }
        if (entry.children.isNotEmpty()) {
            Icon(ConductorIcons.chevron, size = 10.dp, tint = ConductorChromeTokens.textMuted)
        } else {
            // Takes the chevron's 10 dp, so rows with and without a submenu end at the same place.
            Spacer(Modifier.width(10.dp))
        }
    }
}
