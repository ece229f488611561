/*
 * Supplies one Compose lambda that draws the FOLDER glyph at 12f with the indigo token. The static
 * initializer builds it once, and the INSTANCE singleton's getter returns that shared object.
 * Calling the lambda either draws through ConductorIconsKt or skips its group.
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
 * 12 px FOLDER icon tinted indigo.
 */
public final class FolderIndigoIcon {
    /**
     * Assigned only in the static block, so every getter call returns this one lambda.
     */
    @NotNull private static Function2<Composer, Integer, Unit> folderIndigoLambda;

    static {
        // Wraps FolderIndigoIconContent under a fixed key with tracking off.
        folderIndigoLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            1074938560,
            false,
            (Function2<Composer, Integer, Unit>) (composer, changed) -> FolderIndigoIconContent(composer, changed)
        );
    }

    public static final FolderIndigoIcon INSTANCE = new FolderIndigoIcon();

    @NotNull
    public final Function2<Composer, Integer, Unit> getFolderIndigoLambda() { return folderIndigoLambda; }

    /**
     * Produces the same drawing as the folderIndigoLambda in FolderPipelineIcons: the FOLDER glyph
     * at 12f in indigo.
     */
    @Composable
    private static Unit FolderIndigoIconContent(@Nullable Composer composer, int changed) {
        // The body runs unless the low two bits of changed are 2. For example, changed 2 may skip
        // and changed 1 draws.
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
            // Without this call a skipped invocation would leave the composer positioned inside
            // the group.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
