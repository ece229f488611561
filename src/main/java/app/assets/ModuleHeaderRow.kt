/*
 * Draws the header rows of the module tree and the tree's empty state. There are three HeaderRow
 * overloads. The section and Assets overloads only map their own parameter names onto the first
 * one, so every header row follows the same path. That path registers a focus item, picks a
 * background from the active and hover state, builds one modifier chain with position tracking and
 * tree-row handling, and then lays out the chevron, an optional leading slot, the labels, an
 * optional status dot and an optional '+' button. The hover flag is written by the callback given
 * to treeRowModifier and read when the background is chosen.
 */
package app.assets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.StatusDot
import ge.devtool.app.ui.chrome.StatusTone

/**
 * The module row: a full-width Row in the module tree.
 *
 * Background: indigo when active, bg2 while hovered, transparent otherwise.
 * When [kind] is null the optional [color] is drawn as an extra background.
 *
 * Layout (left-to-right):
 *  │─ chevron         → rotated 90° when expanded; pressing it toggles.
 *  │─ leading content → optional, 16.dp slot.
 *  │─ labels          → module name, meta hint and unit count.
 *  │─ status dot      → shown when [hasEnabledUnit].
 *  │─ '+' button      → shown when [onNewUnit] is set.
 */
@Composable
fun HeaderRow(
    id: String,
    name: String,
    meta: String,
    unitCount: Int,
    expanded: Boolean,
    onToggle: () -> Unit,
    hasEnabledUnit: Boolean = false,
    onNewUnit: (() -> Unit)? = null,
    depth: Int = 0,
    leadingContent: (@Composable () -> Unit)? = null,
    color: Color? = null,
    kind: EntityKind? = null,
) {
    // This flag is true whenever a kind is passed, which both wrapper overloads always do. It
    // hides the extra color background and dims the name text in RowLabels, so color only shows
    // when the first overload is called without a kind.
    val isDragEnabled = kind != null
    // The hover flag is kept across recompositions by remember. Only the lambda passed to
    // treeRowModifier changes it.
    val hover = remember { mutableStateOf(false) }
    // The active flag comes from isRowActive, called with false for both of its flags. Its result
    // alone decides whether the row gets the indigo background.
    val active = isRowActive(id, active = false, hovered = false)

    // The focus item gets the effective depth, meaning the local depth plus the ambient
    // nestingDepth, together with the expanded flag. onToggle is passed for both callback
    // arguments.
    ProvideFocusItem(id, FocusItem(
        depth + nestingDepth.current, expanded, onToggle, onToggle
    ))

    // The branches are checked in order, so an active row that is also hovered stays indigo rather
    // than bg2.
    val rowBg = when {
        active -> ConductorChromeTokens.PillBg.indigo
        hover.value -> ConductorChromeTokens.bg2
        else -> Color.Transparent
    }

    // Order matters in this chain. Padding comes before clip, so the 6.dp inset sits outside the
    // rounded shape. Clip comes before both backgrounds, so both get 8.dp corners. The second
    // background draws over rowBg, so an opaque color hides the hover and active tints.
    val modifier = Modifier
        .fillMaxWidth().height(TreeRowHeight)
        .padding(horizontal = 6.dp)
        .clip(RoundedCornerShape(8.dp))
        .background(rowBg)
        .background(
            if (isDragEnabled) Color.Transparent else (color ?: Color.Transparent)
        )
        .trackPosition(id)
        .treeRowModifier(id, name, active, { hover.value = it }, { }, null, onToggle)

    // The indent uses the same effective depth as the focus item. For example, depth 1 with
    // nestingDepth 2 is indented as depth 3.
    Row(
        modifier = modifier.padding(start = indentForDepth(depth + nestingDepth.current), end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Chevron (rotated when expanded)

        Box(Modifier.size(14.dp).onPrimaryPress { onToggle() }, contentAlignment = Alignment.Center) {
            // The chevron's 14.dp box calls onToggle on a primary press, separately from the
            // onToggle handed to treeRowModifier. The icon turns 90 degrees only while expanded is
            // true.
            Icon(def = ConductorIcons.chevron, tint = ConductorChromeTokens.textDim, size = 10.dp, modifier = Modifier.rotate(if (expanded) 90f else 0f),
            )
        }

        // Leading icon slot (optional)


        leadingContent?.let { content ->
            Box(Modifier.size(16.dp), contentAlignment = Alignment.Center) { content() }
        }

        // Label + meta

        RowLabels(name, meta, unitCount, isDragEnabled)

        // Status dot


        if (hasEnabledUnit) {
            StatusDot(tone = StatusTone.Enabled)
        }

        // '+' button


        if (onNewUnit != null) {
            // The row name is passed through so the button can build its accessibility label from
            // it.
            NewItemButton(label = name, onClick = onNewUnit)
        }

    }
}

/**
 * A section header of a module (Units, Scenarios, Chains): [checked] is its expanded state and
 * [onCheckChanged] its chevron, [expanded] shows the status dot and [onToggle] is the '+' button.
 */
@Composable
fun HeaderRow(
    title: String,
    label: String,
    prefix: String,
    badge: Int,
    checked: Boolean,
    onCheckChanged: () -> Unit,
    expanded: Boolean,
    onToggle: () -> Unit,
    depth: Int,
    kind: @Composable () -> Unit,
    kindName: EntityKind,
) = HeaderRow(
    id = title, name = label, meta = prefix, unitCount = badge, expanded = checked, onToggle = onCheckChanged,
    hasEnabledUnit = expanded, onNewUnit = onToggle, depth = depth, leadingContent = kind, kind = kindName,
)

/** The Assets header of a module: [onAction] is the '+' button. */
@Composable
fun HeaderRow(
    nodeKey: String,
    label: String,
    diskPath: String,
    count: Int,
    expanded: Boolean,
    onToggle: () -> Unit,
    onAction: () -> Unit,
    depth: Int,
    iconOverride: @Composable () -> Unit,
    kind: EntityKind,
) = HeaderRow(
    id = nodeKey, name = label, meta = diskPath, unitCount = count, expanded = expanded, onToggle = onToggle,
    onNewUnit = onAction, depth = depth, leadingContent = iconOverride, kind = kind,
)

/**
 * Sets out the three texts of a header row. Only the meta text gets weight(1f), so it takes the
 * leftover width and pushes the count, status dot and '+' button to the row's end.
 */
@Composable
private fun RowScope.RowLabels(
    name: String,
    meta: String,
    unitCount: Int,
    isDragEnabled: Boolean,
) {
    // The name is lowercased, then its first character is titlecased. For example, "UNITS" becomes
    // "Units" and "assets" becomes "Assets".
    Text(
        name.lowercase().replaceFirstChar { it.titlecase() },
        color = if (isDragEnabled) ConductorChromeTokens.textDim else ConductorChromeTokens.text,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
    // The meta text is cut to one line and ends with an ellipsis when it does not fit in the
    // weighted space.
    Text(
        meta,
        color = ConductorChromeTokens.textMuted,
        fontSize = 12.sp,
        modifier = Modifier.weight(1f),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
    Text(
        unitCount.toString(),
        color = ConductorChromeTokens.textMuted,
        fontSize = 11.sp,
    )
}

@Composable
private fun NewItemButton(label: String, onClick: () -> Unit) {
    // The 18.dp box is clipped to 3.dp corners before clickable, so the press indication keeps
    // that shape.
    Box(
        Modifier
            .size(18.dp)
            .clip(RoundedCornerShape(3.dp)).clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            def = ConductorIcons.plus,
            tint = ConductorChromeTokens.textDim,
            size = 11.dp,
            contentDescription = "New ${label.lowercase().removeSuffix("s")}",
        )
    }
}

/** Empty state of the module tree: a centred stack with a faded folder glyph,
 *  a title line, a faint hint line and the `+ New module` primary action. */
@Composable
fun EmptyState(onCreateFirstModule: () -> Unit) {
    // The column fills the width and centres each child horizontally, with 10.dp between children.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            def = ConductorIcons.folder,
            tint = ConductorChromeTokens.textFaint,
            size = 24.dp,
        )
        Text(
            "No modules yet",
            color = ConductorChromeTokens.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "A module groups units, scenarios and chains for one product area. Create the first one to get started.",
            color = ConductorChromeTokens.textFaint,
            fontSize = 11.sp,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
        // The button's only job is to call the caller's create callback.
        PrimaryActionButton(
            name = "New module",
            icon = ConductorIcons.plus,
            onClick = onCreateFirstModule,
        )
    }
}
