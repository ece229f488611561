/*
 * Builds three Compose lambdas for the INDIGO, FLOW and DEVICE glyphs, each with its own size and
 * theme tint. All three are created in one static block before INSTANCE is constructed, so the
 * getters return ready objects. Each getter hands back a shared lambda. Invoking that lambda calls
 * the matching private content method, which either draws through ConductorIconsKt or tells the
 * composer to skip its group.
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
 * Three sibling icons:
 *   - [indigoLambda]  14 px INDIGO icon tinted indigo.
 *   - [flowLambda]    12 px FLOW icon in the flow tint.
 *   - [deviceLambda]  12 px DEVICE icon in the dim text color.
 */
public final class DeviceFlowIcons {
    /**
     * Holds the 14f indigo-tinted lambda. It is set once in the static block.
     */
    @NotNull private static Function2<Composer, Integer, Unit> indigoLambda;
    /**
     * Holds the 12f flow-tint lambda. Like the other two fields, it is written only during class
     * initialization.
     */
    @NotNull private static Function2<Composer, Integer, Unit> flowLambda;
    /**
     * Holds the 12f dim-text lambda for the DEVICE glyph.
     */
    @NotNull private static Function2<Composer, Integer, Unit> deviceLambda;

    static {
        // Each of the three wrappers gets its own key and the tracking flag false, and forwards to
        // one content method.
        indigoLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            -991174935,
            false,
            (Function2<Composer, Integer, Unit>) (composer, changed) -> IndigoIconContent(composer, changed)
        );

        flowLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            1503750757,
            false,
            (Function2<Composer, Integer, Unit>) (composer, changed) -> FlowIconContent(composer, changed)
        );

        deviceLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            897443136,
            false,
            (Function2<Composer, Integer, Unit>) (composer, changed) -> DeviceIconContent(composer, changed)
        );
    }

    /**
     * Created after the static block has run, so the lambda fields are already set by the time any
     * getter is reachable through INSTANCE.
     */
    public static final DeviceFlowIcons INSTANCE = new DeviceFlowIcons();

    /** INDIGO icon tinted indigo. */
    @NotNull
    public final Function2<Composer, Integer, Unit> getIndigoLambda() { return indigoLambda; }

    /** FLOW icon in the flow tint. */
    @NotNull
    public final Function2<Composer, Integer, Unit> getFlowLambda() { return flowLambda; }

    /** DEVICE icon in the dim text color. */
    @NotNull
    public final Function2<Composer, Integer, Unit> getDeviceLambda() { return deviceLambda; }

    /**
     * Draws ConductorIcons.getIndigoAlt, not getIndigo, at 14f with the indigo token. IndigoIcon
     * in this package uses getIndigo instead.
     */
    @Composable
    private static Unit IndigoIconContent(@Nullable Composer composer, int changed) {
        // The draw happens unless the low two bits of changed equal 2, the case in which the
        // composer may skip.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            ConductorIconsKt.Icon_PP81a7o(
                ConductorIcons.INSTANCE.getIndigoAlt(),
                null,
                14f,
                ConductorChromeTokens.INSTANCE.getIndigo(composer, 6),
                null,
                composer,
                IconDef.$stable | 384,
                18
            );
        } else {
            // Skipping still moves the composer past this group so the recorded slot layout stays
            // consistent.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    @Composable
    private static Unit FlowIconContent(@Nullable Composer composer, int changed) {
        // Shares the same skip check as its siblings: changed 2 may skip, while 0 or 1 draws.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            // Draws the FLOW glyph at 12f with the flow tint, the same pairing ModuleFlowIcons
            // uses.
            ConductorIconsKt.Icon_PP81a7o(
                ConductorIcons.INSTANCE.getFlow(),
                null,
                12f,
                ConductorChromeTokens.INSTANCE.getFlowTint(composer, 6),
                null,
                composer,
                IconDef.$stable | 384,
                18
            );
        } else {
            // This group end skip keeps the composer aligned when the flow icon is not redrawn.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    @Composable
    private static Unit DeviceIconContent(@Nullable Composer composer, int changed) {
        // When execution is allowed, the DEVICE glyph draws in the dim text color at 12f.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            ConductorIconsKt.Icon_PP81a7o(
                ConductorIcons.INSTANCE.getDevice(),
                null,
                12f,
                ConductorChromeTokens.INSTANCE.getTextDim(composer, 6),
                null,
                composer,
                IconDef.$stable | 384,
                18
            );
        } else {
            // A skipped call must still close out this group in the composer.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
