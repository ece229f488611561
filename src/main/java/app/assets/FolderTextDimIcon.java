/*
 * Exposes one Compose lambda that draws the FOLDER glyph at 12f in the dim text color. The static
 * initializer builds the lambda once, and the INSTANCE singleton's getter returns it. Each call
 * either draws or lets the composer skip, based on the changed mask.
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
 * 12 px folder icon tinted with the dim text color.
 */
public final class FolderTextDimIcon {
    /**
     * Set once in the static block, so every caller receives the same lambda.
     */
    @NotNull private static Function2<Composer, Integer, Unit> folderLambda;

    static {
        // Wraps FolderIconContent with a fixed key and tracking disabled.
        folderLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            -1990282422,
            false,
            (Function2<Composer, Integer, Unit>) (composer, changed) -> FolderIconContent(composer, changed)
        );
    }

    public static final FolderTextDimIcon INSTANCE = new FolderTextDimIcon();

    @NotNull
    public final Function2<Composer, Integer, Unit> getFolderLambda() { return folderLambda; }

    /**
     * Uses the same glyph as FolderIndigoIcon but takes its tint from getTextDim instead of
     * getIndigo.
     */
    @Composable
    private static Unit FolderIconContent(@Nullable Composer composer, int changed) {
        // The draw is skipped only when the low two bits of changed are 2. For example, changed 0
        // draws.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            ConductorIconsKt.Icon_PP81a7o(
                ConductorIcons.INSTANCE.getFolder(),
                null,
                12f,
                ConductorChromeTokens.INSTANCE.getTextDim(composer, 6),
                null,
                composer,
                IconDef.$stable | 384,
                18
            );
        } else {
            // Moves the composer past this group on the skip path so slot positions stay aligned.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
