package app.assets;

import org.jetbrains.annotations.NotNull;

/**
 * Carries the text of a label.
 */
final class TextLabel {
    @NotNull private final String label;

    /**
     * The label is fixed here; the field is final and has no setter.
     */
    public TextLabel(@NotNull String label) {
        this.label = label;
    }

    @NotNull
    public final String getLabel() { return label; }
}
