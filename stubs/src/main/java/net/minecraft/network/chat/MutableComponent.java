// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.MutableComponent (ChatFormatting flags instead of Style).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

/**
 * With no equals here, components match only by identity, whereas Minecraft compares contents,
 * style and siblings.
 */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private boolean bold;
    private boolean underlined;

    MutableComponent(ComponentContents contents) {
        this.contents = contents;
        this.siblings = new ArrayList<>();
    }

    public MutableComponent withStyle(ChatFormatting format) {
        // All other formats, colours included, are ignored here, whereas Minecraft applies each
        // one to the style.
        switch (format) {
            case BOLD -> bold = true;
            case UNDERLINE -> underlined = true;
        }
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(contents);
        c.siblings.addAll(siblings);
        c.bold = bold;
        c.underlined = underlined;
        return c;
    }

    @Override
    public boolean isBold() {
        return bold;
    }

    @Override
    public boolean isUnderlined() {
        return underlined;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(contents.resolve());
        for (Component s : siblings) {
            sb.append(s.getString());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
