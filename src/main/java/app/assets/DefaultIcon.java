/*
 * Exposes a single Compose lambda that draws the default glyph at size 12f in the flow tint. The
 * static initializer builds it once, and callers reach it through the INSTANCE singleton's getter.
 * Each call either draws the icon or lets the composer skip past it, depending on the changed
 * mask.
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
 * Default icon:
 *
 *   - Tint: flow tint
 *   - Size: 12
 */
public final class DefaultIcon {
    /**
     * Written once in the static block and never reassigned, so all callers share one lambda
     * object.
     */
    @NotNull private static Function2<Composer, Integer, Unit> defaultLambda;

    static {
        // Wraps DefaultIconContent with a fixed key and the tracking flag off. The wrapper only
        // forwards the composer and the changed mask.
        defaultLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            895547830,
            false,
            (Function2<Composer, Integer, Unit>) (composer, changed) -> DefaultIconContent(composer, changed)
        );
    }

    public static final DefaultIcon INSTANCE = new DefaultIcon();

    @NotNull
    public final Function2<Composer, Integer, Unit> getDefaultLambda() { return defaultLambda; }

    @Composable
    private static Unit DefaultIconContent(@Nullable Composer composer, int changed) {
        // The body runs unless the low two bits of changed are 2. For example, changed 2 allows a
        // skip, while changed 0 forces the draw.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            // Uses ConductorIcons.getDefault here. The other default lambdas in this package use
            // getDefaultAlt with the default tint instead.
            ConductorIconsKt.Icon_PP81a7o(
                ConductorIcons.INSTANCE.getDefault(),
                null,
                12f,
                ConductorChromeTokens.INSTANCE.getFlowTint(composer, 6),
                null,
                composer,
                IconDef.$stable | 384,
                18
            );
        } else {
            // A skipped body must still advance the composer to the group end, or later groups
            // would read mismatched slots.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
