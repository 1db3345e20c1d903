// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.Component (contents, siblings, bold/underline only).
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends FormattedText {

    ComponentContents getContents();

    List<Component> getSiblings();

    /** A mutable copy with the same contents, siblings and formatting. */
    MutableComponent copy();

    /** Stand-in for MC's getStyle().isBold(): this component's own flag; its siblings draw bold too, as in MC. */
    boolean isBold();

    /** Stand-in for MC's getStyle().isUnderlined(), inherited by siblings like {@link #isBold()}. */
    boolean isUnderlined();

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(PlainTextContents.create(text));
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(new TranslatableContents(key, null, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, null, args));
    }
}
