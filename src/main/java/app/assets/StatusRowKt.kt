package app.assets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.StatusDot
import ge.devtool.app.ui.chrome.StatusTone

/**
 * One non-interactive tree row: an optional chevron, an icon, a label, an
 * optional detail text and an optional status dot, drawn with the same indent
 * and press/selection backgrounds as the other tree rows.
 *
 * A row with a [rowKey] registers a focus item holding its depth, [expanded],
 * [onClick] and a fallback action ([onClick], else [onExit], else collapsing
 * through [onExpandedChange]).
 */
@Composable
internal fun StatusRow(
    depth: Int,
    icon: @Composable () -> Unit,
    label: String,
    detail: String? = null,
    tone: StatusTone? = null,
    look: TreeRowLook = TreeRowLook(),
    /** `null` hides the chevron; `true`/`false` shows it, rotated when `true`. */
    expanded: Boolean? = null,
    /** Key for marker lookup, focus registration and position tracking. `null` leaves the row unregistered. */
    rowKey: String? = null,
    /** Handed on to [treeRowModifier]. */
    onPrimaryClick: (() -> Unit)? = null,
    /** Runs on a press of the chevron and is handed to the focus item. */
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    /** Focus item fallback used when [onClick] is `null`. */
    onExit: (() -> Unit)? = null,
    onExpandedChange: (Boolean) -> Unit,
) {
    var pressed by remember { mutableStateOf(false) }
    val context = rowKey?.let { LocalUiMarkerRegistry.current.markers[it] }
    val active = isRowActive(rowKey, look.active, look.multiSelected)

    if (rowKey != null) {
        // The fallback lambda is remembered per onExpandedChange, so the focus item gets the same
        // instance across recompositions until that callback changes.
        ProvideFocusItem(
            rowKey,
            FocusItem(
                depth + nestingDepth.current,
                expanded,
                onClick,
                onClick ?: onExit ?: remember(onExpandedChange) { { onExpandedChange(false) } },
            ),
        )
    }
    val clipboard = LocalFocusRegistry.current?.clipboard
    // Only a cut dims the row. A copied row keeps its normal color.
    val dimmed = clipboard != null && clipboard.isCut && rowKey in clipboard.keys

    val textColor = when {
        // A dimmed row wins over every other color.
        dimmed -> ConductorChromeTokens.textFaint
        // A multi-selected row ignores the marker's label color so it reads against the indigo
        // selection background.
        look.multiSelected -> ConductorChromeTokens.text
        context != null -> context.labelColor
        else -> ConductorChromeTokens.text
    }
    // Clip comes before background so the fill gets rounded corners. The outer 6.dp padding insets
    // that fill from the row edges. The indent padding comes last, so the indented area still sits
    // inside the background and the click handling.
    Row(
        modifier
            .fillMaxWidth()
            .height(TreeRowHeight)
            .padding(horizontal = 6.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(rowBackground(look.copy(active = active), pressed))
            .trackPosition(rowKey)
            .treeRowModifier(
                itemId = rowKey,
                contentDescription = label,
                active = active,
                onHoverChange = { pressed = it },
                onSingleClick = onExpandedChange,
                onDoubleClick = onPrimaryClick,
                onContextMenu = onClick,
            )
            .padding(start = indentForDepth(depth + nestingDepth.current), end = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StatusRowContent(expanded, onClick, icon, label, textColor, detail, tone)
    }
}

@Composable
@ReadOnlyComposable
private fun rowBackground(look: TreeRowLook, pressed: Boolean): Color = when {
    // The first match wins: active, then drop target, multi-selection, open context menu, and
    // press.
    look.active -> ConductorChromeTokens.PillBg.indigo
    // Dark theme uses the higher alpha, 0.32 instead of 0.22.
    look.dropTarget -> ConductorChromeTokens.indigo.copy(if (ConductorChromeTokens.isLight()) 0.22f else 0.32f)
    look.multiSelected -> ConductorChromeTokens.indigo.copy(if (ConductorChromeTokens.isLight()) 0.14f else 0.22f)
    look.contextMenuOpen -> ConductorChromeTokens.bg3
    pressed -> ConductorChromeTokens.bg2
    else -> Color.Transparent
}

/** Reports this row's y position in the root to the current position callback;
 *  no-op when there is no callback or no [rowKey]. */
@Composable
internal fun Modifier.trackPosition(rowKey: String?): Modifier {
    val reportPosition = LocalShortcutAction.current
    if (rowKey == null || reportPosition == null) return this

    // toInt truncates the root y, so 12.7 is reported as 12.
    return onGloballyPositioned { coordinates ->
        reportPosition(rowKey, coordinates.positionInRoot().y.toInt())
    }
}

@Composable
private fun RowScope.StatusRowContent(
    expanded: Boolean?,
    onClick: (() -> Unit)?,
    icon: @Composable () -> Unit,
    label: String,
    textColor: Color,
    detail: String?,
    tone: StatusTone?,
) {
    if (expanded != null) {
        // Only the chevron is wired to onClick here. With a null onClick it still shows but is
        // handed no action.
        Box(
            Modifier.size(14.dp).onPrimaryPress(onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                ConductorIcons.chevron,
                null,
                10.dp,
                ConductorChromeTokens.textDim, Modifier.rotate(if (expanded) 90f else 0f),
            )
        }
    }
    // The fixed 16.dp slot keeps labels aligned whatever size the icon draws at.
    Box(Modifier.size(16.dp), contentAlignment = Alignment.Center) { icon() }
    Text(
        label, Modifier.weight(1f),
        color = textColor, fontSize = 14.sp,
        overflow = TextOverflow.Ellipsis, maxLines = 1,
    )
    if (detail != null) {
        Text(detail, color = ConductorChromeTokens.textMuted, fontSize = 11.sp)
    }
    if (tone != null) StatusDot(tone)
}

/** [StatusRow] as the screenshots section calls it; a click on the row runs [onClick]. */
@Composable
internal fun StatusRow(
    indentLevel: Int,
    icon: @Composable () -> Unit,
    title: String,
    trailing: String? = null,
    trailingTone: StatusTone? = null,
    state: RowState = RowState(),
    open: Boolean? = null,
    stashKey: String? = null,
    onToggle: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) = StatusRow(
    indentLevel, icon, title, trailing, trailingTone, state, open, stashKey,
    null, onToggle, modifier, null, { onClick() },
)

/** [StatusRow] as the asset rows call it: [onSelect] on a double click, [onActivate] on Enter. */
@Composable
internal fun StatusRow(
    depth: Int,
    icon: @Composable () -> Unit,
    name: String,
    look: TreeRowLook = TreeRowLook(),
    expanded: Boolean? = null,
    selectId: String? = null,
    onToggleExpand: (() -> Unit)? = null,
    onSelect: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onActivate: (() -> Unit)? = null,
    onHoverChange: (Boolean) -> Unit,
) = StatusRow(depth, icon, name, null, null, look, expanded, selectId, onSelect, onToggleExpand, modifier, onActivate, onHoverChange)

/**
 * A unit, scenario, chain or unit-folder row: [onClick] gets whether Ctrl/Cmd was held, a double
 * click runs [onOpen], the chevron [onToggleExpand].
 */
@Composable
internal fun TreeRow(
    depth: Int,
    icon: @Composable () -> Unit,
    name: String,
    badge: String?,
    tone: StatusTone?,
    state: RowState,
    expanded: Boolean? = null,
    key: String,
    onToggleExpand: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onClick: (accumulator: Boolean) -> Unit,
    onOpen: (() -> Unit)? = null,
) = StatusRow(depth, icon, name, badge, tone, state, expanded, key, onOpen, onToggleExpand, modifier, null, onClick)

/** A scenario-folder row. */
@Composable
internal fun FolderRow(
    depth: Int,
    icon: @Composable () -> Unit,
    name: String,
    count: String?,
    tone: StatusTone?,
    rowState: RowState,
    expanded: Boolean,
    folderKey: String,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    onHoverChange: (Boolean) -> Unit,
) = StatusRow(depth, icon, name, count, tone, rowState, expanded, folderKey, null, onToggle, modifier, null, onHoverChange)

/** A module row: [checked] is its expanded state, [onRemove] runs on the chevron. */
@Composable
internal fun ContentNode(
    name: String,
    count: String?,
    countColor: StatusTone?,
    row: TreeRowLook,
    checked: Boolean,
    removeKey: String,
    modifier: Modifier = Modifier,
    depth: Int,
    kind: @Composable () -> Unit,
    onRemove: () -> Unit,
    onCheckChanged: (Boolean) -> Unit,
) = StatusRow(depth, kind, name, count, countColor, row, checked, removeKey, null, onRemove, modifier, null, onCheckChanged)

/** Label colour of a row, looked up by its key. */
class UiMarker(val labelColor: Color)

class UiMarkerRegistry {
    val markers = mutableStateMapOf<String, UiMarker>()
}

val LocalUiMarkerRegistry = staticCompositionLocalOf { UiMarkerRegistry() }
