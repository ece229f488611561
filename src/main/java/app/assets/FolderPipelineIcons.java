/*
 * Groups three 12f Compose lambdas: FOLDER in indigo, PIPELINE in the pipeline tint, and the
 * getDefaultAlt glyph in the default tint. One static block builds all three before INSTANCE
 * exists. The getters return those shared objects. Each lambda forwards to its private content
 * method, which checks the changed mask and either draws through ConductorIconsKt or skips the
 * composer to the group end.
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
 * Three 12 px icons:
 *   - [folderIndigoLambda]   FOLDER tinted indigo.
 *   - [pipelineLambda]       PIPELINE in the pipeline tint.
 *   - [defaultLambda]        default icon in the default tint.
 */
public final class FolderPipelineIcons {
    /**
     * Holds the folder lambda, set once during class initialization.
     */
    @NotNull private static Function2<Composer, Integer, Unit> folderIndigoLambda;
    /**
     * Holds the pipeline lambda. ModuleFlowIcons builds an equivalent one with a different key.
     */
    @NotNull private static Function2<Composer, Integer, Unit> pipelineLambda;
    /**
     * Despite its name, this lambda draws getDefaultAlt with the default tint, not the getDefault
     * glyph in the flow tint that DefaultIcon uses.
     */
    @NotNull private static Function2<Composer, Integer, Unit> defaultLambda;

    static {
        // Three wrappers, each with its own key and tracking off, forward to the matching content
        // method.
        folderIndigoLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            808286333,
            false,
            (Function2<Composer, Integer, Unit>) (composer, changed) -> FolderIndigoIconContent(composer, changed)
        );

        pipelineLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            -2055860112,
            false,
            (Function2<Composer, Integer, Unit>) (composer, changed) -> PipelineIconContent(composer, changed)
        );

        defaultLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            -1095896674,
            false,
            (Function2<Composer, Integer, Unit>) (composer, changed) -> DefaultIconContent(composer, changed)
        );
    }

    /**
     * Constructed after the static block, so the fields are non-null once INSTANCE is reachable.
     */
    public static final FolderPipelineIcons INSTANCE = new FolderPipelineIcons();

    /** FOLDER icon tinted indigo. */
    @NotNull
    public final Function2<Composer, Integer, Unit> getFolderIndigoLambda() { return folderIndigoLambda; }

    /** PIPELINE icon in the pipeline tint. */
    @NotNull
    public final Function2<Composer, Integer, Unit> getPipelineLambda() { return pipelineLambda; }

    /** Default icon in the default tint. */
    @NotNull
    public final Function2<Composer, Integer, Unit> getDefaultLambda() { return defaultLambda; }

    @Composable
    private static Unit FolderIndigoIconContent(@Nullable Composer composer, int changed) {
        // A changed value whose low two bits are 2 lets the composer skip. Otherwise the folder
        // draws.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            ConductorIconsKt.Icon_PP81a7o(
                ConductorIcons.INSTANCE.getFolder(),
                null,
                12f,
                ConductorChromeTokens.INSTANCE.getIndigo(composer, 6),
                null,
                composer,
                IconDef.$stable | 384,
                18
            );
        } else {
            // A skip must still close this group so later groups line up.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    @Composable
    private static Unit PipelineIconContent(@Nullable Composer composer, int changed) {
        // Follows the same rule as the other content methods: only changed values ending in bits
        // 10 may skip.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            // Draws the PIPELINE glyph at 12f using the pipeline tint token.
            ConductorIconsKt.Icon_PP81a7o(
                ConductorIcons.INSTANCE.getPipeline(),
                null,
                12f,
                ConductorChromeTokens.INSTANCE.getPipelineTint(composer, 6),
                null,
                composer,
                IconDef.$stable | 384,
                18
            );
        } else {
            // Advancing to the group end keeps the composer consistent when the pipeline icon is
            // skipped.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    @Composable
    private static Unit DefaultIconContent(@Nullable Composer composer, int changed) {
        // Executes unless the composer is allowed to skip.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            // Uses getDefaultAlt with getDefaultTint, matching ModuleFlowIcons' process lambda.
            ConductorIconsKt.Icon_PP81a7o(
                ConductorIcons.INSTANCE.getDefaultAlt(),
                null,
                12f,
                ConductorChromeTokens.INSTANCE.getDefaultTint(composer, 6),
                null,
                composer,
                IconDef.$stable | 384,
                18
            );
        } else {
            // Required on the skip path so the composer leaves this group cleanly.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
