/*
 * Chooses the display text for six keyboard shortcuts once, based on whether HostOs reports a Mac.
 * Static initialization runs in textual order: INSTANCE first, then isMac, then the static block
 * that picks each label. The label fields are public finals, and the getters on INSTANCE return
 * those same values.
 */
package app.assets;

import androidx.compose.runtime.internal.StabilityInferred;

import ge.devtool.app.storage.HostOs;

import org.jetbrains.annotations.NotNull;

/**
 * Shortcut labels — macOS glyphs on a Mac, key names elsewhere.
 * Computed once when the class loads.
 */
@StabilityInferred(parameters = 1)
public final class ShortcutLabels {
    public static final ShortcutLabels INSTANCE = new ShortcutLabels();

    private ShortcutLabels() {}

    /**
     * Read once at class load. It is declared above the static block so it already holds its value
     * when the labels are chosen.
     */
    private static final boolean isMac = HostOs.INSTANCE.isMac();

    @NotNull public static final String shiftF6Label;
    @NotNull public static final String copyLabel;
    @NotNull public static final String cutLabel;
    @NotNull public static final String pasteLabel;
    @NotNull public static final String altF7Label;
    @NotNull public static final String deleteLabel;

    static {
        // Each label picks between two fixed strings. For example, on a Mac shiftF6Label is "⇧F6",
        // and elsewhere it is "Shift+F6".
        shiftF6Label = isMac ? "⇧F6" : "Shift+F6";
        copyLabel = isMac ? "⌘C" : "Ctrl+C";
        cutLabel = isMac ? "⌘X" : "Ctrl+X";
        pasteLabel = isMac ? "⌘V" : "Ctrl+V";
        altF7Label = isMac ? "⌥F7" : "Alt+F7";
        // Delete shows a glyph on a Mac and the word "Delete" elsewhere, unlike the others, which
        // keep a modifier plus key.
        deleteLabel = isMac ? "⌫" : "Delete";
    }

    @NotNull public final String getShiftF6Label() { return shiftF6Label; }

    @NotNull public final String getCopyLabel() { return copyLabel; }

    @NotNull public final String getCutLabel() { return cutLabel; }

    @NotNull public final String getPasteLabel() { return pasteLabel; }

    @NotNull public final String getAltF7Label() { return altF7Label; }

    @NotNull public final String getDeleteLabel() { return deleteLabel; }
}
