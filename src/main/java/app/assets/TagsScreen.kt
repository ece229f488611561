/*
 * Renders the tag manager table: a header row, then each tag in state.tags as either an editable
 * row or a delete confirmation, each followed by a divider. Header and row cells share the private
 * column widths below, and the middle column takes the leftover width, so the columns line up.
 * Every edit goes straight back to TagEditorState through its callbacks, and the screen keeps no
 * state of its own beyond a remembered focus requester. A tag's row becomes the confirmation when
 * state.errorMessage equals that tag's name. formatCounts builds the usage text for both kinds of
 * row.
 */
package app.assets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.BareTextInput
import ge.devtool.app.ui.chrome.ChromeTooltip
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconButton
import ge.devtool.app.ui.chrome.Toggle
import ge.devtool.app.ui.chrome.uiId

/**
 * Used by the header cell and by the HashPill in both row kinds, so the pill lines up under "Tag".
 */
private val tagColumnWidth: Dp = 200.dp

/**
 * Shared by the "Used" header and the counts text so both sit in the same column.
 */
private val usedColumnWidth: Dp = 120.dp

private val keepColumnWidth: Dp = 130.dp

/**
 * Also passed as the delete IconButton's size, so the button fills exactly the space the header
 * reserves with its empty Box.
 */
private val actionColumnWidth: Dp = 28.dp

/** The tag's name rendered as a "#name" pill. */
@Composable
private fun HashPill(name: String, modifier: Modifier) {
    // The Box takes the fixed column width, while the clipped pill inside is only as wide as its
    // text. A short name keeps a small pill, and a long one is cut to a single line with an
    // ellipsis.
    Box(modifier = modifier) {
        Text(
            text = "#$name",
            modifier = Modifier
                .clip(ConductorChromeTokens.shape)
                .background(ConductorChromeTokens.PillBg.indigo)
                .padding(horizontal = 9.dp, vertical = 4.dp),
            color = ConductorChromeTokens.PillBg.indigoFg,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * A text field inside a fixed-height bordered box.
 */
@Composable
fun TagNameField(
    name: String,
    placeholder: String,
    modifier: Modifier,
    monospace: Boolean = false,
    autoFocus: Boolean = false,
    contentDescription: String,
    onImeAction: (() -> Unit)? = null,
    onValueChange: (String) -> Unit,
) {
    val shape = ConductorChromeTokens.shape
    // Remembered so the same requester, and so the same LaunchedEffect key, survives
    // recomposition. Focus is then requested once while the field stays composed, not on every
    // recomposition.
    val focus = remember { FocusRequester() }
    if (autoFocus) LaunchedEffect(focus) { focus.requestFocus() }
    Box(
        modifier = modifier
            .height(30.dp)
            .clip(shape)
            .border(1.dp, ConductorChromeTokens.border, shape)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The focusRequester is attached to the inner input rather than the bordered Box, so
        // requestFocus lands on the editable text.
        BareTextInput(
            name,
            onValueChange,
            Modifier.fillMaxWidth().focusRequester(focus),
            placeholder,
            monospace,
            12.5.sp,
            contentDescription = contentDescription,
            onSubmit = onImeAction,
        )
    }
}

/**
 * A manager for the tag definitions. Each row is a tag, its "what it marks" description,
 * how often it is used, its keep flag, and a delete button. The row whose name matches
 * [TagEditorState.errorMessage] is shown as [ConfirmDeleteRow] instead.
 */
@Composable
fun TagsScreen(state: TagEditorState) {
    // Column header.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp)
            .padding(horizontal = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Header cells are laid out in the same order and widths as the cells of TagRow and
        // ConfirmDeleteRow.
        TagHeaderCell("Tag", Modifier.width(tagColumnWidth))
        TagHeaderCell("What it marks", Modifier.weight(1f))
        TagHeaderCell("Used", Modifier.width(usedColumnWidth))
        TagHeaderCell("Keep when unused", Modifier.width(keepColumnWidth))
        // An empty spacer for the delete button column, which has no label.
        Box(Modifier.width(actionColumnWidth))
    }
    // With no tags, the forEach below draws nothing, so this message is the only content under the
    // header.
    if (state.tags.isEmpty()) {
        // Empty state, shown below the header.
        Text(
            "No tags yet. Add one with + New tag, on a scenario or chain, or in a suite.",
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 10.dp),
            color = ConductorChromeTokens.textFaint,
            fontSize = 12.5.sp,
        )
    }
    // Every tag, including the last, is followed by an inset divider.
    state.tags.forEach { tag ->
        if (state.errorMessage == tag.name) {
            // The name comparison chooses the row kind. If two tags have the same name, both show
            // the confirmation.
            ConfirmDeleteRow(tag.name, state)
        } else {
            TagRow(tag, state)
        }
        HDivider(modifier = Modifier.padding(horizontal = 16.dp))
    }
}

/** A column header cell: small, grey, semi-bold. */
@Composable
private fun TagHeaderCell(label: String, modifier: Modifier) {
    Text(
        text = label,
        color = ConductorChromeTokens.textFaint,
        fontSize = 11.5.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = modifier,
        maxLines = 1,
    )
}

/**
 * Draws the five cells in header order. Each keystroke in the description calls renameTag with the
 * tag's current name and the new text.
 */
@Composable
private fun TagRow(tag: TagEntry, state: TagEditorState) {
    TagRowLayout(Modifier.uiId("project.config.tag")) {
        HashPill(tag.name, Modifier.width(tagColumnWidth))

        // What it marks: an editable description.
        TagNameField(
            name = tag.description,
            onValueChange = { state.renameTag(tag.name, it) },
            placeholder = "Add a description, e.g. what these tests check",
            contentDescription = "Description of ${tag.name}",
            modifier = Modifier.weight(1f),
        )

        // Usage counts.
        Text(
            text = formatCounts(state.primaryCount(tag.name), state.secondaryCount(tag.name)),
            color = ConductorChromeTokens.textDim,
            fontSize = 12.5.sp,
            modifier = Modifier.width(usedColumnWidth),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )

        // Keep - the protected flag.
        Row(
            modifier = Modifier.width(keepColumnWidth),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The new on/off value goes to setTagLocked, keyed by the tag's name.
            Toggle(
                on = tag.keepWhenUnused,
                onToggle = { state.setTagLocked(tag.name, it) },
                modifier = Modifier.uiId("project.config.keep").semantics {
                    // Gives the toggle an accessible label that includes the tag's name.
                    contentDescription = "Keep ${tag.name} when unused"
                },
            )
            // Clearing its semantics takes the On/Off label out of the accessibility tree, so only
            // the toggle's own description is exposed.
            Text(
                if (tag.keepWhenUnused) "On" else "Off",
                modifier = Modifier.clearAndSetSemantics { },
                color = ConductorChromeTokens.textDim,
                fontSize = 12.sp,
            )
        }

        // The tooltip text follows the keep flag, so a disabled button explains why it can't be
        // used.
        ChromeTooltip(
            if (tag.keepWhenUnused) {
                "Turn Keep when unused off to delete"
            } else {
                "Delete, and take it off every scenario, chain and suite"
            },
        ) {
            // Greyed while the tag is kept, but it still holds its place in the column.
            IconButton(
                onClick = { state.requestRemove(tag.name) },
                contentDescription = "Delete ${tag.name}",
                enabled = !tag.keepWhenUnused,
                size = actionColumnWidth,
            ) {
                // While the tag is kept, the icon is tinted with the border colour so it looks
                // disabled.
                Icon(
                    ConductorIcons.trash,
                    size = 14.dp,
                    tint = if (tag.keepWhenUnused) ConductorChromeTokens.border else ConductorChromeTokens.textDim,
                )
            }
        }
    }
}

/**
 * The confirmation shown in place of a tag's row before it is removed from everything
 * that uses it.
 */
@Composable
private fun ConfirmDeleteRow(name: String, state: TagEditorState) {
    // Uses the same layout as TagRow, with a different uiId, so the row keeps its height and the
    // pill stays in place.
    TagRowLayout(Modifier.uiId("project.config.confirmDelete")) {
        HashPill(name, Modifier.width(tagColumnWidth))
        // Shows the same counts as the normal row, so the user sees what removal affects before
        // confirming.
        Text(
            text = "Used by ${formatCounts(state.primaryCount(name), state.secondaryCount(name))}.",
            color = ConductorChromeTokens.textDim,
            fontSize = 12.5.sp,
            modifier = Modifier.weight(1f),
        )
        // Method references on state: Cancel calls clearSelection and "Remove from all" calls
        // confirmDestructive. Neither does anything beyond that call here.
        GhostActionButton("Cancel", onClick = state::clearSelection)
        GhostActionButton("Remove from all", onClick = state::confirmDestructive)
    }
}

/** A full-width tag table row with the table's height, padding and column spacing. */
@Composable
private fun TagRowLayout(modifier: Modifier, content: @Composable RowScope.() -> Unit) {
    // The 50dp height, 24dp padding and 14dp spacing match the header's padding and spacing, so
    // the cells line up with the header cells.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .padding(horizontal = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        content = content,
    )
}

/** "3 tests · 2 suites", "4 tests" or "1 suite" - plain text. */
fun formatCounts(primary: Int, suites: Int): String {
    // The test count always gets a word, even at zero: 0 with no suites gives "0 tests", and 1
    // gives "1 test".
    val head = if (primary == 1) "1 test" else "$primary tests"
    // With no suites, only the test count is shown, for example (4, 0) gives "4 tests".
    if (suites == 0) return head
    val tail = if (suites == 1) "1 suite" else "$suites suites"
    // A zero test count is dropped once there are suites, so (0, 1) gives "1 suite" and (3, 2)
    // gives "3 tests · 2 suites".
    return if (primary == 0) tail else "$head · $tail"
}
