/*
 * Draws a full-width strip holding one compact search field. The caller owns the query text, gets
 * each edit through onValueChange and each clear request through onClear, so the bar keeps no
 * state of its own.
 */
package app.assets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.SearchInput

/** Simple filter bar for flows. */
@Composable
fun FilterBar(
    query: String,
    onValueChange: (String) -> Unit,
    onClear: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(ConductorChromeTokens.bg2)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the field all of the row's width left after the padding.
        SearchInput(
            query,
            onValueChange,
            Modifier.weight(1f),
            "Filter flows…",
            compact = true,
            onClear = onClear,
        )
    }
}
