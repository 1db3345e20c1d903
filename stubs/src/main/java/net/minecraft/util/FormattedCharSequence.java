// Stand-in for Minecraft 1.21.1's net.minecraft.util.FormattedCharSequence (one line of text with its bold flag).
package net.minecraft.util;

public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = forward("", false);

    /** Stand-in: the plain text of the sequence. */
    String text();

    /** Stand-in: whether the text is drawn bold. */
    default boolean isBold() {
        return false;
    }

    /** Stand-in factory (MC's forward takes a Style). */
    static FormattedCharSequence forward(String text, boolean bold) {
        return new FormattedCharSequence() {
            @Override
            public String text() {
                return text;
            }

            @Override
            public boolean isBold() {
                return bold;
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }
}
