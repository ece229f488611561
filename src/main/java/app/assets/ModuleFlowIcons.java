/*
 * Builds four Compose lambdas: MODULE at 14f in indigo, FLOW at 12f in the flow tint, PIPELINE at
 * 12f in the pipeline tint, and a process icon at 12f drawn from getDefaultAlt with the default
 * tint. One static block creates all four before INSTANCE is constructed. Each getter returns its
 * shared object. Invoking a lambda calls its private content method, which asks the composer
 * whether to execute. It then either draws through ConductorIconsKt or skips to the end of its
 * group.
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
 * Icon helpers. Each icon is a publicly accessible
 * [Function2<Composer, Int, Unit>] lambda.
 *
 * The Module icon is 14 px; Flow, Pipeline and Process are 12 px.
 *
 * Color sources:
 *   - Module:   indigo
 *   - Flow:     flow tint
 *   - Pipeline: pipeline tint
 *   - Process:  default tint
 */
public final class ModuleFlowIcons {
    /**
     * Holds the 14f module lambda, the only one in this class at that size.
     */
    @NotNull private static Function2<Composer, Integer, Unit> moduleLambda;
    /**
     * Holds the flow lambda. It draws the same glyph, size and tint as DeviceFlowIcons' flow
     * lambda.
     */
    @NotNull private static Function2<Composer, Integer, Unit> flowLambda;
    /**
     * Holds the pipeline lambda, matching FolderPipelineIcons' pipeline lambda in glyph, size and
     * tint.
     */
    @NotNull private static Function2<Composer, Integer, Unit> pipelineLambda;
    /**
     * Holds the process lambda. Its content uses getDefaultAlt rather than a dedicated process
     * glyph.
     */
    @NotNull private static Function2<Composer, Integer, Unit> processLambda;

    static {
        // Each of the four wrappers uses its own key with tracking off, and forwards only the
        // composer and changed mask.
        moduleLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            1710303141,
            false,
            (Function2<Composer, Integer, Unit>) (composer, changed) -> ModuleIconContent(composer, changed)
        );

        flowLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            256212285,
            false,
            (Function2<Composer, Integer, Unit>) (composer, changed) -> FlowIconContent(composer, changed)
        );

        pipelineLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            568347393,
            false,
            (Function2<Composer, Integer, Unit>) (composer, changed) -> PipelineIconContent(composer, changed)
        );

        processLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            -1319698622,
            false,
            (Function2<Composer, Integer, Unit>) (composer, changed) -> ProcessIconContent(composer, changed)
        );
    }

    /**
     * Built after the static block, so no getter can return an unset field through INSTANCE.
     */
    public static final ModuleFlowIcons INSTANCE = new ModuleFlowIcons();

    /** Module icon — 14 px, indigo. */
    @NotNull
    public final Function2<Composer, Integer, Unit> getModuleLambda() { return moduleLambda; }

    /** Flow icon — 12 px, flow tint. */
    @NotNull
    public final Function2<Composer, Integer, Unit> getFlowLambda() { return flowLambda; }

    /** Pipeline icon — 12 px, pipeline tint. */
    @NotNull
    public final Function2<Composer, Integer, Unit> getPipelineLambda() { return pipelineLambda; }

    /** Process icon — 12 px, default tint. */
    @NotNull
    public final Function2<Composer, Integer, Unit> getProcessLambda() { return processLambda; }

    @Composable
    private static Unit ModuleIconContent(@Nullable Composer composer, int changed) {
        // The two low bits of changed decide the path: 2 may skip, while 0, 1 or 3 draw. For
        // example, changed 6 has low bits 10 and may skip.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            // Draws the MODULE glyph at 14f, the one size here larger than 12f, with the indigo
            // token.
            ConductorIconsKt.Icon_PP81a7o(
                ConductorIcons.INSTANCE.getModule(),
                null,
                14f,
                ConductorChromeTokens.INSTANCE.getIndigo(composer, 6),
                null,
                composer,
                IconDef.$stable | 384,
                18
            );
        } else {
            // A skip must still advance the composer to the group end to keep later slots aligned.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    @Composable
    private static Unit FlowIconContent(@Nullable Composer composer, int changed) {
        // Uses the same execute check as the module icon, so only a changed value ending in bits
        // 10 may skip.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            // Draws the FLOW glyph with getFlowTint at 12f.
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
            // Closes the group when the flow draw is skipped.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    @Composable
    private static Unit PipelineIconContent(@Nullable Composer composer, int changed) {
        // The pipeline icon draws whenever skipping is not permitted.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            // Takes its color from getPipelineTint, which is read through the composer on each
            // execution.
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
            // On the skip path, the composer moves past this group instead of drawing.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    @Composable
    private static Unit ProcessIconContent(@Nullable Composer composer, int changed) {
        // The process body runs under the same two-bit rule as the other icons.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            // Process at 12 px (same size as Pipeline/Flow).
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
            // The composer must reach the group end even when the process icon is not drawn.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
