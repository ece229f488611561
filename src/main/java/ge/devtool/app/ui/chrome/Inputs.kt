/*
 * Builds the chrome's text inputs. BareTextInput is a frameless single-line field in the chrome
 * text colours. SearchInput places it in a rounded row with a magnifier and an optional clear
 * button. Both are stateless: the caller owns the text, gets every edit through onValueChange and
 * must pass the new value back for the field to show it.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.background
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A single-line text field with no frame of its own; Enter calls [onSubmit]. */
@Composable
fun BareTextInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    monospace: Boolean = false,
    fontSize: TextUnit = 12.5.sp,
    contentDescription: String? = null,
    onSubmit: (() -> Unit)? = null,
) {
    // The field and its placeholder share this style, so they match in font and size and differ
    // only in colour.
    val style = TextStyle(
        color = ConductorChromeTokens.text,
        fontSize = fontSize,
        fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default,
    )
    // The content description is set only when one is given, and tests find the field by it. The
    // Done action maps Enter to onSubmit, and it does nothing when onSubmit is null.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.semantics { contentDescription?.let { this.contentDescription = it } },
        singleLine = true,
        textStyle = style,
        cursorBrush = SolidColor(ConductorChromeTokens.text),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onSubmit?.invoke() }),
        decorationBox = { field ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn under the field only while the value is empty. The Box
                // stacks it at the same start position, so typing replaces it in place.
                if (value.isEmpty()) Text(placeholder, style = style.copy(color = ConductorChromeTokens.textFaint))
                field()
            }
        },
    )
}

/** A search field with a magnifier and, while it holds text, a clear button. */
@Composable
fun SearchInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "Search…",
    compact: Boolean = false,
    onClear: (() -> Unit)? = null,
) {
    // The row is 26 dp tall when compact and 32 dp otherwise. It is clipped to the shared 4 dp
    // corner shape before the fill, so the background gets the rounded corners.
    Row(
        modifier
            .height(if (compact) 26.dp else 32.dp)
            .clip(ConductorChromeTokens.shape)
            .background(ConductorChromeTokens.bg3)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(ConductorIcons.search, size = 12.dp, tint = ConductorChromeTokens.textFaint)
        // weight(1f) gives the text all the width left over by the icon and the clear button. The
        // placeholder also serves as the field's content description.
        BareTextInput(value, onValueChange, Modifier.weight(1f), placeholder, contentDescription = placeholder)
        // The clear button appears only while there is text and the caller has given onClear, so
        // without onClear it never shows.
        if (value.isNotEmpty() && onClear != null) {
            IconButton(onClear, contentDescription = "Clear", size = 18.dp) {
                Icon(ConductorIcons.close, size = 10.dp, tint = ConductorChromeTokens.textDim)
            }
        }
    }
}
