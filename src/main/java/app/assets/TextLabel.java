package app.assets;

import org.jetbrains.annotations.Nullable;

/**
 * Carries the text of a label.
 */
final class TextLabel {
    @Nullable private final String label;

    /**
     * The label is fixed here; the field is final and has no setter.
     */
    public TextLabel(@Nullable String label) {
        this.label = label;
    }

    @Nullable
    public final String getLabel() { return label; }
}
