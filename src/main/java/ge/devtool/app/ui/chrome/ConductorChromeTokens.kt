/*
 * The chrome's fixed dark palette, corner shape and panel width, shared by the Kotlin and Java
 * chrome code. Every value is a constant, so every read returns the same value. The tint getters
 * can only be read from composable code. Some colours exist both as a plain value and as a
 * composable getter that returns that same value.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Colours and sizes of the chrome (dark look). The tints the Java icon classes read are
 * composable getters with plain JVM names; the capitalised forms are the same colours as plain
 * values.
 */
object ConductorChromeTokens {
    /**
     * isDark never changes, so isLight always returns false.
     */
    val isDark: Boolean = true
    fun isLight(): Boolean = !isDark

    val bg: Color = Color(0xFF1E2025)
    val bg2: Color = Color(0xFF2A2D34)
    val bg3: Color = Color(0xFF343843)
    val border: Color = Color(0xFF3C404A)

    val text: Color = Color(0xFFE4E6EB)
    val TextDim: Color = Color(0xFFA7ACB7)
    val textMuted: Color = Color(0xFF8C929E)
    val textFaint: Color = Color(0xFF6E7480)
    /**
     * Without the JVM name, textFaint and TextFaint would both compile to a getter named
     * getTextFaint and clash on the JVM.
     */
    @get:JvmName("getTextFaintCapitalised")
    val TextFaint: Color = textFaint
    val Indigo: Color = Color(0xFF8088F8)
    val warn: Color = Color(0xFFE3A94F)
    val fail: Color = Color(0xFFE6655D)

    /**
     * Returns the plain TextDim value, and the explicit JVM name keeps the getter name Java
     * callers use.
     */
    val textDim: Color
        @Composable @ReadOnlyComposable @JvmName("getTextDim") get() = TextDim
    val indigo: Color
        @Composable @ReadOnlyComposable @JvmName("getIndigo") get() = Indigo
    /**
     * The flow, pipeline and default tints exist only as these composable getters, with no
     * plain-value twin.
     */
    val flowTint: Color
        @Composable @ReadOnlyComposable @JvmName("getFlowTint") get() = Color(0xFF62B8EA)
    val pipelineTint: Color
        @Composable @ReadOnlyComposable @JvmName("getPipelineTint") get() = Color(0xFF66C68C)
    val defaultTint: Color
        @Composable @ReadOnlyComposable @JvmName("getDefaultTint") get() = Color(0xFFC79FF2)

    val shape: Shape = RoundedCornerShape(4.dp)
    val panelWidth: Dp = 320.dp

    /**
     * PillBg pairs the indigo pill's fill with the text colour drawn on it.
     */
    object PillBg {
        val indigo: Color = Color(0xFF363B6E)
        val indigoFg: Color = Color(0xFFC9CCFF)
    }
}
