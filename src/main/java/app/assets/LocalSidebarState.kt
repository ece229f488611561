/*
 * Shares a SidebarState down the composition; with no provider above, readers get null.
 */
package app.assets

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

public val sidebarStateLocal: ProvidableCompositionLocal<SidebarState?> =
  compositionLocalOf { defaultSidebarState() }

private fun defaultSidebarState(): SidebarState? = null
