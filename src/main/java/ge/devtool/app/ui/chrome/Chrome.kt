/*
 * Draws the shared pieces of the window frame around panels and dialogs, with colors and shape
 * from ConductorChromeTokens. The confirm and notice dialogs both render through one private frame
 * and differ only in their buttons. Closing is always left to the caller's callbacks. Small
 * helpers tag or outline modifiers and put text on the system clipboard.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/**
 * Each tone holds the color its dot is drawn in; Attention and Warn share one color.
 */
enum class StatusTone(val color: Color) {
    Enabled(Color(0xFF4FC48C)),
    Active(Color(0xFF62B8EA)),
    Attention(Color(0xFFE3A94F)),
    Warn(Color(0xFFE3A94F)),
    FLAGGED(Color(0xFF8088F8)),
}

@Composable
fun StatusDot(tone: StatusTone, modifier: Modifier = Modifier) {
    Box(modifier.size(6.dp).clip(CircleShape).background(tone.color))
}

@Composable
fun HDivider(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(1.dp).background(ConductorChromeTokens.border))
}

/** The title row of a panel: the title, then [content] and [actions] at the end. */
@Composable
fun PanelHeader(
    title: String,
    actions: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Row(
        modifier.fillMaxWidth().height(34.dp).padding(start = 12.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = ConductorChromeTokens.TextDim, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        // The weighted spacer takes the free width, pushing content and actions to the end of the
        // row.
        Spacer(Modifier.weight(1f))
        content()
        actions?.invoke()
    }
}

/**
 * TooltipArea needs this opt-in as an experimental API. The tooltip shows after the pointer rests
 * for 600 ms.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChromeTooltip(text: String, content: @Composable () -> Unit) {
    TooltipArea(
        tooltip = {
            Box(
                Modifier.clip(ConductorChromeTokens.shape).background(ConductorChromeTokens.bg3)
                    .border(1.dp, ConductorChromeTokens.border, ConductorChromeTokens.shape)
                    .padding(horizontal = 8.dp, vertical = 4.dp)
            ) { Text(text, color = ConductorChromeTokens.text, fontSize = 11.5.sp) }
        },
        delayMillis = 600,
    ) { content() }
}

/** Asks before an action; confirming calls [onConfirm] only, the caller closes the dialog. */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmText: String = "OK",
    dismissText: String = "Cancel",
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both a dismiss request from the dialog and the dismiss button call onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        DialogFrame(title, message, modifier) {
            // Dismiss is placed first, so the primary button sits at the right end.
            GhostActionButton(dismissText, onClick = onDismiss)
            PrimaryActionButton(confirmText, onClick = onConfirm)
        }
    }
}

@Composable
fun NoticeDialog(
    title: String,
    message: String,
    confirmText: String = "OK",
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Dialog(onDismissRequest = onDismiss) {
        // The single button dismisses, so the notice has no separate confirm callback.
        DialogFrame(title, message, modifier) { PrimaryActionButton(confirmText, onClick = onDismiss) }
    }
}

/**
 * Lays out the title, the message and a right-aligned button row in a column 420 dp wide.
 */
@Composable
private fun DialogFrame(title: String, message: String, modifier: Modifier, buttons: @Composable () -> Unit) {
    Column(
        modifier.width(420.dp).clip(ConductorChromeTokens.shape).background(ConductorChromeTokens.bg2)
            .border(1.dp, ConductorChromeTokens.border, ConductorChromeTokens.shape).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, color = ConductorChromeTokens.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(message, color = ConductorChromeTokens.TextDim, fontSize = 12.5.sp)
        // spacedBy with Alignment.End packs the buttons at the right, with 8 dp gaps between them.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) { buttons() }
    }
}

/** Tags the element for tests and tools. */
fun Modifier.uiId(id: String): Modifier = testTag(id)

/**
 * Draws a 1 dp indigo border in the token shape whenever it is applied; nothing here checks focus.
 */
fun Modifier.focusRing(): Modifier = border(1.dp, ConductorChromeTokens.Indigo, ConductorChromeTokens.shape)

fun copyToClipboard(text: String) {
    // Puts plain text on the system clipboard with no owner to notify when it is replaced.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}
