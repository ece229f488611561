/*
 * Holds one Compose lambda that draws the close glyph from ConductorIcons at size 13f, tinted with
 * the theme's dim text color. The static initializer builds the lambda once, and callers reach it
 * through the INSTANCE singleton's getter. Callers invoke it with a composer and a changed mask.
 */
package app.assets;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.unit.Dp;

import ge.devtool.app.ui.chrome.ConductorChromeTokens;
import ge.devtool.app.ui.chrome.ConductorIcons;
import ge.devtool.app.ui.chrome.ConductorIconsKt;
import ge.devtool.app.ui.chrome.IconDef;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Close glyph, 13 px and tinted with the dim text color.
 */
public final class CloseIcon {
    /**
     * Assigned only in the static block, so every call to getCloseLambda returns the same wrapped
     * lambda.
     */
    @NotNull private static Function2<Composer, Integer, Unit> closeLambda;

    static {
        // The wrapper is created with its tracking flag set to false and forwards each call to
        // CloseIconContent.
        closeLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            -515945369,
            false,
            (Function2<Composer, Integer, Unit>) (composer, changed) -> CloseIconContent(composer, changed)
        );
    }

    public static final CloseIcon INSTANCE = new CloseIcon();

    @NotNull
    public final Function2<Composer, Integer, Unit> getCloseLambda() { return closeLambda; }

    @Composable
    private static Unit CloseIconContent(@Nullable Composer composer, int changed) {
        // The icon draws only when the composer allows it. For a changed value of 2, the low two
        // bits are 10, so the first argument is false and the composer may skip. For 0 or 1, the
        // argument is true and the body runs.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            ConductorIconsKt.Icon_PP81a7o(
                ConductorIcons.INSTANCE.getClose(),
                null,
                13f,
                ConductorChromeTokens.INSTANCE.getTextDim(composer, 6),
                null,
                composer,
                IconDef.$stable | 384,
                18
            );
        } else {
            // When the body is skipped, the composer must still be moved to the end of this group
            // so the slots after it stay aligned.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
