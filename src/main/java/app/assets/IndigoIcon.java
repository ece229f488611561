/*
 * Exposes one Compose lambda that draws ConductorIcons.getIndigo at 14f with the indigo token. The
 * static initializer creates it once, and the INSTANCE singleton's getter returns that shared
 * object. Calls either draw or skip, based on the changed mask.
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
 * 14 px INDIGO icon tinted indigo.
 */
public final class IndigoIcon {
    /**
     * Written only by the static block, so all getter calls share this lambda.
     */
    @NotNull private static Function2<Composer, Integer, Unit> indigoLambda;

    static {
        // Forwards to IndigoIconContent under a fixed key, with tracking off.
        indigoLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            1148902309,
            false,
            (Function2<Composer, Integer, Unit>) (composer, changed) -> IndigoIconContent(composer, changed)
        );
    }

    public static final IndigoIcon INSTANCE = new IndigoIcon();

    @NotNull
    public final Function2<Composer, Integer, Unit> getIndigoLambda() { return indigoLambda; }

    /**
     * Draws getIndigo. DeviceFlowIcons' indigo lambda draws getIndigoAlt at the same size and
     * tint.
     */
    @Composable
    private static Unit IndigoIconContent(@Nullable Composer composer, int changed) {
        // When changed ends in bits 10 the composer may skip, and otherwise the icon draws.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            ConductorIconsKt.Icon_PP81a7o(
                ConductorIcons.INSTANCE.getIndigo(),
                null,
                14f,
                ConductorChromeTokens.INSTANCE.getIndigo(composer, 6),
                null,
                composer,
                IconDef.$stable | 384,
                18
            );
        } else {
            // The skip path must still close the group, or the composer would be left mid-group.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
