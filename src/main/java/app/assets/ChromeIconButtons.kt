package app.assets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconButton

/**
 * Chrome icons and icon buttons drawn in the dim text tint.
 */
internal object ChromeIconButtons {
    /** Leading icon at size=15.dp, tinted textDim. */
    internal val leadingIconContent: @Composable () -> Unit = { LeadingIcon() }

    /**
     * Kept private behind a stored lambda, so callers always get the same lambda instance rather
     * than a new one each time.
     */
    @Composable
    private fun LeadingIcon() {
        Icon(
            def = ConductorIcons.leadingIcon(),
            size = 15.dp,
            tint = ConductorChromeTokens.textDim,
        )
    }

    /** Plus at size=12.dp — used as the New button's icon. */
    private val plusIconContent: @Composable () -> Unit = { PlusIcon() }

    /**
     * Drawn at 12.dp inside the 18.dp New button rather than at the 15.dp leading size.
     */
    @Composable
    private fun PlusIcon() {
        Icon(
            def = ConductorIcons.plus,
            size = 12.dp,
            tint = ConductorChromeTokens.textDim,
        )
    }

    /**
     * Icon button with the plus icon, tip "New…", size=18.dp.
     */
    internal val newButtonContent: @Composable (onOpen: () -> Unit) -> Unit = { onOpen ->
        NewButton(onOpen)
    }

    @Composable
    private fun NewButton(onOpen: () -> Unit) {
        // onOpen is passed through as the click handler; nothing wraps or debounces it.
        IconButton(
            onClick = onOpen,
            tooltip = "New…",
            size = 18.dp,
            iconContent = plusIconContent,
        )
    }

    /** More icon at size=12.dp — used as the project options button's icon. */
    private val moreIconContent: @Composable () -> Unit = { MoreIcon() }

    @Composable
    private fun MoreIcon() {
        Icon(
            def = ConductorIcons.more,
            size = 12.dp,
            tint = ConductorChromeTokens.textDim,
        )
    }

    /**
     * Icon button with the more icon, tip "Project options", size=18.dp.
     */
    internal val projectOptionsButtonContent: @Composable (onOpen: () -> Unit) -> Unit = { onOpen ->
        ProjectOptionsButton(onOpen)
    }

    @Composable
    private fun ProjectOptionsButton(onOpen: () -> Unit) {
        // Shares NewButton's 18.dp size and 12.dp icon, differing only in icon, tip and handler.
        IconButton(
            onClick = onOpen,
            tooltip = "Project options",
            size = 18.dp,
            iconContent = moreIconContent,
        )
    }
}
