/*
 * Builds the app's small modal dialogs on one shared frame: NamePrompt for every name entry and
 * FilterPicker for choosing from a list. The rename, module, scenario, chain, unit and folder
 * dialogs differ only in their title, the "in …" line, the starting text and the check they pass
 * to NamePrompt. Each dialog keeps its text in local state and focuses its field once, after it
 * first appears. Results leave only through onConfirm and onDismiss.
 */
package app.assets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import ge.devtool.app.ui.chrome.BareTextInput
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.SearchInput

/** A row of [FilterPicker]; id is what the pick hands back (null for a root or top level). */
data class PickerItem(val id: String?, val label: String, val subtitle: String? = null, val icon: String? = null)

/** Renames what [command] points at; [preview] tells why a name can't be used, or null. */
@Composable
fun PipelinePicker(
    command: AssetLocator,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    preview: (String) -> String?,
) {
    /**
     * Picks the noun for the title and the starting text. Module and project renames use their
     * name field, a file uses its last path segment (e.g. "img/logo.png" gives "logo.png"), and
     * the item renames use their label.
     */
    val (what, name) = when (command) {
        is AssetLocator.FlowRename -> "unit" to command.label
        is AssetLocator.PipelineRename -> "scenario" to command.label
        is AssetLocator.ChainRename -> "chain" to command.label
        is AssetLocator.FolderRename -> "folder" to command.label
        is AssetLocator.ScenarioFolderRename -> "folder" to command.label
        is AssetLocator.ModuleRename -> "module" to command.name
        is AssetLocator.ProjectRename -> "project" to command.name
        is AssetLocator.AssetDestination -> "file" to command.path.substringAfterLast('/')
    }
    /**
     * There is no location line, and the field starts filled with the current name.
     */
    NamePrompt("Rename $what", null, name, "Rename", onConfirm, onDismiss, preview)
}

/**
 * A new module gets no location line, and its field starts empty.
 */
@Composable
fun NameDialog(onConfirm: (String) -> Unit, onDismiss: () -> Unit, formatLabel: (String) -> String?) =
    NamePrompt("New module", null, "", "Create", onConfirm, onDismiss, formatLabel)

/** A new scenario in the module labelled [label]. */
@Composable
fun ValueDialog(label: String?, onConfirm: (String) -> Unit, onDismiss: () -> Unit, formatLabel: (String) -> String?) =
    NamePrompt("New scenario", label, "", "Create", onConfirm, onDismiss, formatLabel)

/** A new chain in the module labelled [label]. */
@Composable
fun TextEntryField(label: String?, onConfirm: (String) -> Unit, onDismiss: () -> Unit, format: (String) -> String?) =
    NamePrompt("New chain", label, "", "Create", onConfirm, onDismiss, format)

/** A new unit in the module or folder labelled [label]. */
@Composable
fun UnitDialog(label: String?, onConfirm: (String) -> Unit, onDismiss: () -> Unit, format: (String) -> String?) =
    NamePrompt("New unit", label, "", "Create", onConfirm, onDismiss, format)

/** A new folder; [title] names where it goes. */
@Composable
fun InputDialog(
    title: String? = null,
    initialValue: String = "",
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    format: (String) -> String?,
) = NamePrompt("New folder", title, initialValue, "Create", onConfirm, onDismiss, format)

/**
 * One text field with a confirm and a cancel button. Confirm (or Enter) hands on the trimmed text,
 * and is off while the text is blank or [check] gives a reason against it.
 */
@Composable
private fun NamePrompt(
    title: String,
    where: String?,
    initialValue: String,
    confirmText: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    check: (String) -> String?,
) {
    // Kept from the first composition, so a later initialValue is ignored.
    var text by remember { mutableStateOf(initialValue) }
    // check never sees blank text, so a blank field shows no error. check gets the text as typed
    // while onConfirm gets it trimmed; e.g. "  Login " is checked as typed and confirmed as
    // "Login".
    val error = if (text.isBlank()) null else check(text)
    val ok = text.isNotBlank() && error == null
    val focus = remember { FocusRequester() }
    DialogFrame(title, onDismiss) {
        if (where != null) Text("in $where", color = ConductorChromeTokens.textDim, fontSize = 12.sp)
        Box(
            Modifier.fillMaxWidth().height(30.dp).clip(ConductorChromeTokens.shape)
                .border(1.dp, ConductorChromeTokens.border, ConductorChromeTokens.shape)
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Enter goes through onSubmit, which tests ok again because the button's enabled flag
            // does not cover the key.
            BareTextInput(
                text,
                { text = it },
                Modifier.fillMaxWidth().focusRequester(focus),
                "Name",
                false,
                12.5.sp,
                contentDescription = title,
                onSubmit = { if (ok) onConfirm(text.trim()) },
            )
        }
        if (error != null) Text(error, color = ConductorChromeTokens.fail, fontSize = 11.5.sp)
        Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GhostActionButton("Cancel", onClick = onDismiss)
            PrimaryActionButton(confirmText, enabled = ok) { onConfirm(text.trim()) }
        }
    }
    // Runs once after the first composition, so the field has focus when the dialog opens.
    LaunchedEffect(Unit) { focus.requestFocus() }
}

/**
 * A filter field over [items]; clicking an item confirms it. [emptyText] shows when no item is
 * left to list.
 */
@Composable
fun FilterPicker(
    title: String,
    items: List<PickerItem>,
    onDismiss: () -> Unit,
    onConfirm: (PickerItem) -> Unit,
    placeholder: String = "Filter…",
    emptyText: String = "No matches",
) {
    var query by remember { mutableStateOf("") }
    // An empty or all-space query matches every item, because contains("") is true.
    val q = query.trim()
    // The match ignores case and tries the label, then the subtitle; a null subtitle never
    // matches.
    val shown = items.filter { it.label.contains(q, ignoreCase = true) || it.subtitle?.contains(q, ignoreCase = true) == true }
    val focus = remember { FocusRequester() }
    DialogFrame(title, onDismiss) {
        SearchInput(query, { query = it }, Modifier.fillMaxWidth().focusRequester(focus), placeholder, compact = true, onClear = { query = "" })
        // The list is held to at most 320 dp and scrolls past that.
        Column(Modifier.fillMaxWidth().heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
            // Also shown when items itself is empty.
            if (shown.isEmpty()) Text(emptyText, color = ConductorChromeTokens.textDim, fontSize = 12.sp, modifier = Modifier.padding(8.dp))
            shown.forEach { item ->
                Row(
                    Modifier.fillMaxWidth().clip(ConductorChromeTokens.shape).clickable { onConfirm(item) }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(item.icon ?: "", color = ConductorChromeTokens.textDim, fontSize = 12.sp)
                    Text(item.label, color = ConductorChromeTokens.text, fontSize = 12.5.sp, modifier = Modifier.weight(1f))
                    item.subtitle?.let { Text(it, color = ConductorChromeTokens.textFaint, fontSize = 11.5.sp) }
                }
            }
        }
    }
    LaunchedEffect(Unit) { focus.requestFocus() }
}

@Composable
private fun DialogFrame(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The dialog's dismiss request, such as a click outside it, calls onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        // The frame is a fixed 400 dp wide, and its children are spaced 10 dp apart.
        Column(
            Modifier.width(400.dp).clip(ConductorChromeTokens.shape).background(ConductorChromeTokens.bg2)
                .border(1.dp, ConductorChromeTokens.border, ConductorChromeTokens.shape).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(title, color = ConductorChromeTokens.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            content()
        }
    }
}
