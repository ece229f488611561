/*
 * Draws the app's clickable controls, with shapes and colors from ConductorChromeTokens. The two
 * text buttons differ only in the colors they pass to one private row builder. The icon button
 * keeps its own hover state to shade itself, and it is wrapped in ChromeTooltip when it has a
 * tooltip. A disabled control is faded and ignores clicks.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A square button around an icon; [tooltip] shows on hover and also describes the button. */
@Composable
fun IconButton(
    onClick: () -> Unit,
    tooltip: String? = null,
    contentDescription: String? = null,
    enabled: Boolean = true,
    size: Dp = 24.dp,
    modifier: Modifier = Modifier,
    iconContent: @Composable () -> Unit,
) {
    // The same interaction source feeds hoverable and the hover state, so hovered follows the
    // pointer over this box.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Built as a lambda so it can be passed as the tooltip's content or drawn alone.
    val button: @Composable () -> Unit = {
        Box(
            modifier
                .size(size)
                .clip(ConductorChromeTokens.shape)
                .background(if (hovered && enabled) ConductorChromeTokens.bg3 else Color.Transparent)
                .hoverable(interaction)
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .semantics { (contentDescription ?: tooltip)?.let { this.contentDescription = it } }
                .alpha(if (enabled) 1f else 0.4f),
            contentAlignment = Alignment.Center,
        ) { iconContent() }
    }
    // With no tooltip the button is drawn bare. Its semantics use contentDescription when it is
    // given, and the tooltip otherwise.
    if (tooltip != null) ChromeTooltip(tooltip, button) else button()
}

/** A borderless text button, for secondary actions. */
@Composable
fun GhostActionButton(
    name: String,
    modifier: Modifier = Modifier,
    icon: IconDef? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) = ActionButton(name, modifier, icon, enabled, ConductorChromeTokens.text, Color.Transparent, onClick)

/** A filled indigo text button, for the main action of a form or dialog. */
@Composable
fun PrimaryActionButton(
    name: String,
    modifier: Modifier = Modifier,
    icon: IconDef? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) = ActionButton(name, modifier, icon, enabled, Color.White, ConductorChromeTokens.Indigo, onClick)

/**
 * Lays out an optional icon and the label in a 28 dp high row. A transparent background gets the
 * token border color and a filled one a border in its own color, so both kinds of button keep the
 * same size.
 */
@Composable
private fun ActionButton(
    name: String,
    modifier: Modifier,
    icon: IconDef?,
    enabled: Boolean,
    fg: Color,
    bg: Color,
    onClick: () -> Unit,
) {
    // Clip comes before background and border, so all three follow the token shape. Padding comes
    // after clickable, so the padded area is clickable too.
    Row(
        modifier
            .height(28.dp)
            .clip(ConductorChromeTokens.shape)
            .background(bg)
            .border(1.dp, if (bg == Color.Transparent) ConductorChromeTokens.border else bg, ConductorChromeTokens.shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .alpha(if (enabled) 1f else 0.45f)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) Icon(icon, size = 12.dp, tint = fg)
        Text(name, color = fg, fontSize = 12.5.sp)
    }
}

/** An on/off switch. */
@Composable
fun Toggle(on: Boolean, onToggle: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    // The track is 28 by 16 dp. toggleable calls onToggle with the flipped value and does not
    // change by itself, so the caller must pass the new value back as on.
    Box(
        modifier
            .size(28.dp, 16.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (on) ConductorChromeTokens.Indigo else ConductorChromeTokens.bg3)
            .toggleable(value = on, role = Role.Switch, onValueChange = onToggle),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The 12 dp knob sits 2 dp from the left when off and at 14 dp when on, leaving 2 dp at
        // the right edge: 14 + 12 + 2 = 28.
        Box(Modifier.offset(x = if (on) 14.dp else 2.dp).size(12.dp).clip(CircleShape).background(Color.White))
    }
}
