// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.contents.PlainTextContents (literal text).
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public interface PlainTextContents extends ComponentContents {
    String text();

    @Override
    default String resolve() {
        return text();
    }

    /**
     * Each call makes a new record, where Minecraft returns its shared EMPTY for an empty text.
     */
    static PlainTextContents create(String text) {
        return new LiteralContents(text);
    }

    record LiteralContents(String text) implements PlainTextContents {
    }
}
