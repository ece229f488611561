/*
 * Draws the Screenshots part of the sidebar and a preview dialog for one screenshot. Items, labels
 * and tags come from sidebarStateLocal. ScreenshotsSection groups them by flowPath into
 * screenshotFolder rows, which group again by info.folder into screenshotItem rows. Clicking a row
 * stores its FlowItem, which opens FlowOverlayPanel over a list that buildEntries builds in the
 * chosen SortOrder. Whether each level is open is read from handler.store.flags under keys that
 * start with "screenshots", and is toggled through setFlag, which is handed the current value.
 */
package app.assets

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.ConfirmDialog
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconButton
import ge.devtool.app.ui.chrome.StatusTone
import ge.devtool.app.ui.chrome.uiId
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Right-aligned date for the screenshot list: this year `MMM d`, older years `MMM d, yyyy`. */
private val shortDateFormat = DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH)
/**
 * Locale.ENGLISH keeps the month abbreviations the same whatever the system locale is.
 */
private val longDateFormat = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH)

/**
 * Screenshots section: screenshots grouped by flow and then by folder; clicking one opens its
 * preview in the side panel.
 */
@Composable
fun ScreenshotsSection(handler: ShortcutHandler) {
    // Nothing is drawn when no sidebar state is provided or it has no items, so the whole section
    // disappears.
    val sidebar = sidebarStateLocal.current?.takeIf { it.items.isNotEmpty() } ?: return
    // This one count sets the header's warn tone, whether the menu entry is enabled, and the
    // wording of the dialog.
    val unusedCount = sidebar.items.count { it.unused }
    // A non-null value here is what keeps the preview panel shown.
    var selectedItem by remember { mutableStateOf<FlowItem?>(null) }
    var showDeleteUnusedDialog by remember { mutableStateOf(false) }
    // The order is held here, not in the panel, so it survives closing and reopening the preview
    // while this section stays composed.
    var sortOrder by remember { mutableStateOf(SortOrder.Default) }
    // A missing flag counts as closed, so the tree starts collapsed.
    val treeOpen = handler.store.flags["screenshots"] == true

    // The menu-open state is passed into RowState so the header row can show that its context menu
    // is open.
    ContextMenuHost(
        entries = { listOf(deleteUnusedAction(unusedCount) { showDeleteUnusedDialog = true }) },
    ) { menuOpen ->
        StatusRow(
            indentLevel = 0,
            icon = { Icon(def = ConductorIcons.image, size = 12.dp, tint = ConductorChromeTokens.textDim) },
            title = "Screenshots",
            trailing = sidebar.items.size.toString(),
            trailingTone = if (unusedCount > 0) StatusTone.Warn else null,
            state = RowState(contextMenuOpen = menuOpen),
            open = treeOpen,
            stashKey = "screenshots",
            onToggle = { handler.store.setFlag("screenshots", treeOpen) },
            modifier = Modifier.uiId("flows.screenshots"),
            onClick = {},
        )
    }

    if (treeOpen) {
        // Group all screenshots by the flow they belong to.
        val byPath = sidebar.items.groupBy { it.flowPath }
        // groupBy keeps first-appearance order, so flows appear in the order their first
        // screenshot appears in sidebar.items.
        for ((path, pathItems) in byPath) {
            // When labels has no entry for the path, the label is derived from the path itself,
            // e.g. "app/units/login.ds" becomes "app/login".
            screenshotFolder(
                handler = handler,
                key = path,
                label = sidebar.labels[path] ?: toDisplayPath(path),
                items = pathItems,
                onSelect = { info -> selectedItem = info },
            )
        }
    }

    val selected = selectedItem
    if (selected != null) {
        // The list is rebuilt only when items, labels, tags or the order changes, e.g. after
        // unused files are deleted and items shrinks.
        val entries = remember(sidebar.items, sidebar.labels, sidebar.tags, sortOrder) {
            buildEntries(sidebar.items, sidebar.labels, sortOrder, sidebar.tags)
        }

        FlowOverlayPanel(
            entries = entries,
            // Opens on the clicked screenshot.
            initialFile = selected.info.file,
            onClose = { selectedItem = null },
            sortOrder = sortOrder,
            onSortOrderChange = { sortOrder = it },
        )
    }

    if (showDeleteUnusedDialog) {
        // Picks singular or plural, giving "1 saved picture" but "3 saved pictures".
        val pictures = if (unusedCount == 1) "picture" else "pictures"
        // Confirming closes the dialog before calling sidebar.onAction; dismissing only closes it.
        ConfirmDialog(
            title = "Delete unused screenshots?",
            message = "$unusedCount saved $pictures that no assertScreenshot step checks will be deleted " +
                "from the project's screenshots folder.",
            confirmText = "Yes",
            dismissText = "No",
            onConfirm = {
                showDeleteUnusedDialog = false
                sidebar.onAction()
            },
            onDismiss = { showDeleteUnusedDialog = false },
            modifier = Modifier.uiId("flows.screenshots.deleteUnused"),
        )
    }
}

/** Context-menu entry for deleting the unused screenshots; disabled when there are none. */
fun deleteUnusedAction(count: Int, onClick: () -> Unit): MenuEntry.MenuAction =
    MenuEntry.MenuAction(
        label = "Delete unused ($count)…",
        icon = ConductorIcons.trash,
        danger = true,
        enabled = count > 0,
        onClick = onClick,
    )

/** Flow row with its screenshot count; when expanded, its screenshots grouped by folder. */
@Composable
private fun screenshotFolder(
    handler: ShortcutHandler,
    key: String,
    label: String,
    items: List<FlowItem>,
    onSelect: (FlowItem) -> Unit,
) {
    // The "screenshots:" prefix keeps flow flags apart from the top-level "screenshots" flag, e.g.
    // path "a.ds" gives "screenshots:a.ds".
    val flowKey = "screenshots:$key"
    // Unlike folder groups, a flow counts as closed until its flag is true.
    val open = handler.store.flags[flowKey] == true
    // The count turns to a warning when at least one screenshot of this flow is unused.
    StatusRow(
        indentLevel = 1,
        icon = { Icon(def = ConductorIcons.folder, size = 12.dp, tint = ConductorChromeTokens.textDim) },
        title = label,
        trailing = items.size.toString(),
        trailingTone = if (items.any(FlowItem::unused)) StatusTone.Warn else null,
        open = open,
        stashKey = flowKey,
        onToggle = { handler.store.setFlag(flowKey, open) },
        onClick = {},
    )

    if (open) {
        // Screenshots of one flow are split by their folder, in first-appearance order.
        val screenshotGroups: Map<String, List<FlowItem>> = items.groupBy { it.info.folder }
        for ((group, groupItems) in screenshotGroups) {
            // Nesting the folder under the flow key, e.g. "screenshots:a.ds:shots", keeps folders
            // with the same name in different flows apart.
            val groupKey = "$flowKey:$group"
            // Folder groups start expanded.
            val open = handler.store.flags[groupKey] != false
            StatusRow(
                indentLevel = 2,
                icon = { Icon(def = ConductorIcons.folder, size = 12.dp, tint = ConductorChromeTokens.textDim) },
                title = group,
                trailing = groupItems.size.toString(),
                open = open,
                stashKey = groupKey,
                onToggle = { handler.store.setFlag(groupKey, open) },
                onClick = {},
            )
            if (open) {
                for (info in groupItems) {
                    screenshotItem(info, onSelect)
                }
            }
        }
    }
}

/** Screenshot row: warning icon when unused, the file date on the right. */
@Composable
private fun screenshotItem(item: FlowItem, onSelect: (FlowItem) -> Unit) {
    // Keying on the file path keeps each screenshot row's key distinct across flows and folders.
    val stashKey = "screenshots:file:${item.info.file.path}"
    StatusRow(
        indentLevel = 3,
        icon = {
            if (item.unused) {
                // Only the warning icon carries a content description, so an unused file is
                // announced as such.
                Icon(
                    def = ConductorIcons.warning,
                    size = 12.dp,
                    tint = ConductorChromeTokens.warn,
                    contentDescription = "Unused",
                )
            } else {
                Icon(
                    def = ConductorIcons.image,
                    size = 12.dp,
                    tint = ConductorChromeTokens.textDim,
                )
            }
        },
        title = item.name,
        trailing = (if (item.unused) "unused · " else "") + formatDate(item.info.modified),
        stashKey = stashKey,
        onClick = { onSelect(item) },
    )
}

/** This year: "Jul 11"; other years: "Jul 11, 2024". */
fun formatDate(millis: Long, zone: java.time.ZoneId = java.time.ZoneId.systemDefault(), today: LocalDate = LocalDate.now(zone)): String {
    // The timestamp is turned into a calendar date in the given zone before the year check, e.g.
    // millis 0 in UTC is 1970-01-01.
    val date = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()
    // Only the year is compared: with today in 2025, a date in 2024 gives "Dec 31, 2024" and one
    // in 2025 gives "Jan 1".
    return date.format(if (date.year == today.year) shortDateFormat else longDateFormat)
}

/** Display form of a flow path: drops the `.ds` suffix and the first `/units/` segment. */
fun toDisplayPath(path: String): String =
    path.removeSuffix(".ds").replaceFirst("/units/", "/")

/** Orders of the preview panel's list; Default keeps the section's order, by unit and folder. */
enum class SortOrder(val label: String) {
    // The declaration order matters, because the sort button steps through the entries by ordinal:
    // Default, Newest, Name, UnusedFirst, then back to Default.
    Default("By unit"),
    Newest("Newest first"),
    Name("By name"),
    UnusedFirst("Unused first"),
}

/** A screenshot in the preview panel, with its unit's label and the number of steps that check it. */
class ScreenshotEntry(val item: FlowItem, val unitLabel: String, val checks: Int)

/** The preview panel's list in [order]. [tags] holds one picture name per assertScreenshot step. */
fun buildEntries(items: List<FlowItem>, labels: Map<String, String>, order: SortOrder, tags: List<String>): List<ScreenshotEntry> {
    /**
     * The unit label falls back as in the section, and checks counts exact matches of the name in
     * tags, e.g. tags ["a","b","a"] gives 2 for "a" and 0 for "c".
     */
    val entries = items.map { ScreenshotEntry(it, labels[it.flowPath] ?: toDisplayPath(it.flowPath), tags.count(it.name::equals)) }
    return when (order) {
        // The items keep the order they were given in.
        SortOrder.Default -> entries
        SortOrder.Newest -> entries.sortedByDescending { it.item.info.modified }
        // Lowercasing makes the order ignore case, so "b" sorts after "A".
        SortOrder.Name -> entries.sortedBy { it.item.name.lowercase() }
        // Sorting a Boolean in descending order puts true first, and the stable sort keeps the
        // given order within each half.
        SortOrder.UnusedFirst -> entries.sortedByDescending { it.item.unused }
    }
}

/** Preview of one screenshot beside the list of [entries]; the sort button steps through [SortOrder]. */
@Composable
fun FlowOverlayPanel(
    entries: List<ScreenshotEntry>,
    initialFile: File,
    onClose: () -> Unit,
    sortOrder: SortOrder,
    onSortOrderChange: (SortOrder) -> Unit,
) {
    // The remember is keyed on initialFile, so picking another screenshot in the tree resets the
    // shown file, while clicks inside the panel change only this state.
    var shownFile by remember(initialFile) { mutableStateOf(initialFile) }
    // Once the shown picture is deleted, the first entry takes its place.
    val shown = entries.firstOrNull { it.item.info.file == shownFile } ?: entries.firstOrNull() ?: return
    // The dialog has a fixed size, and dismissing it calls the same onClose as the close button.
    ConfigDialog(width = 860.dp, height = 560.dp, modifier = Modifier.uiId("flows.screenshots.preview"), onDismiss = onClose) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 14.dp, top = 14.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(shown.item.name, Modifier.weight(1f), color = ConductorChromeTokens.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            GhostActionButton(sortOrder.label, modifier = Modifier.uiId("flows.screenshots.sort")) {
                // The modulo wraps around: from UnusedFirst, ordinal 3, (3 + 1) % 4 gives 0, which
                // is Default.
                onSortOrderChange(SortOrder.entries[(sortOrder.ordinal + 1) % SortOrder.entries.size])
            }
            IconButton(onClose, contentDescription = "Close preview", size = 30.dp) { CloseIcon.INSTANCE.closeLambda(currentComposer, 0) }
        }
        HDivider()
        Row(Modifier.weight(1f)) {
            Column(Modifier.width(260.dp).fillMaxHeight().verticalScroll(rememberScrollState())) {
                for (entry in entries) {
                    val file = entry.item.info.file
                    // The row is highlighted by identity, which works because shown is itself
                    // taken from entries, and clicking it switches the preview to that file.
                    Column(
                        Modifier.fillMaxWidth().background(if (entry === shown) ConductorChromeTokens.bg3 else Color.Transparent)
                            .clickable { shownFile = file }.padding(horizontal = 14.dp, vertical = 6.dp),
                    ) {
                        Text(entry.item.name, color = if (entry.item.unused) ConductorChromeTokens.warn else ConductorChromeTokens.text, fontSize = 12.5.sp, maxLines = 1)
                        Text("${entry.unitLabel} · ${entry.item.info.folder}", color = ConductorChromeTokens.textFaint, fontSize = 11.sp, maxLines = 1)
                    }
                }
            }
            Column(Modifier.weight(1f).fillMaxHeight().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The decoded bitmap is cached per file and modified time, so a file rewritten on
                // disk is read and decoded again during composition.
                val bitmap = remember(shown.item.info.file, shown.item.info.modified) {
                    org.jetbrains.skia.Image.makeFromEncoded(shown.item.info.file.readBytes()).toComposeImageBitmap()
                }
                Image(bitmap, contentDescription = shown.item.name, modifier = Modifier.weight(1f).fillMaxWidth())
                // The check count becomes text: 0 gives the unused message, 1 the singular and 2
                // or more the plural.
                val checks = when (shown.checks) {
                    0 -> "Unused: no assertScreenshot step names it"
                    1 -> "Checked by 1 step"
                    else -> "Checked by ${shown.checks} steps"
                }
                // The date uses the same this-year rule as the rows in the tree.
                Text("$checks · ${formatDate(shown.item.info.modified)}", color = ConductorChromeTokens.textDim, fontSize = 12.sp)
            }
        }
    }
}
