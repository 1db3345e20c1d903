// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.Font: fixed per-glyph advances close to MC's default font
// (host-api §8.4), bold +1 per glyph, and word wrap. split gives one bold flag per line: the root component's.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public int width(String text) {
        return width(text, false);
    }

    /** Bold pieces count +1 per glyph; a component's siblings inherit its bold. */
    public int width(FormattedText text) {
        // Only bold is read here; Minecraft also follows each piece's font.
        return text instanceof Component c ? width(c, false) : width(text.getString(), false);
    }

    public int width(FormattedCharSequence text) {
        return width(text.text(), text.isBold());
    }

    /**
     * Wraps at spaces (the space at a break is dropped), breaks words longer than a line, and starts a new line at
     * each '\n'. Every line holds at least one glyph.
     */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        String s = text.getString();
        boolean bold = text instanceof Component c && c.isBold();
        List<FormattedCharSequence> out = new ArrayList<>();
        int start = 0, lastSpace = -1, w = 0, i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\n') {
                out.add(FormattedCharSequence.forward(s.substring(start, i), bold));
                start = ++i;
                lastSpace = -1;
                w = 0;
                continue;
            }
            if (c == ' ') lastSpace = i;
            int cw = advance(c, bold);
            if (w + cw > maxWidth && i > start) {
                boolean atSpace = lastSpace >= start;
                out.add(FormattedCharSequence.forward(s.substring(start, atSpace ? lastSpace : i), bold));
                start = atSpace ? lastSpace + 1 : i;
                lastSpace = -1;
                i = Math.max(i, start);
                w = width(s.substring(start, i), bold);
                continue;
            }
            w += cw;
            i++;
        }
        out.add(FormattedCharSequence.forward(s.substring(start), bold));
        return out;
    }

    private int width(Component c, boolean bold) {
        boolean b = bold || c.isBold();
        int w = width(c.getContents().resolve(), b);
        for (Component sibling : c.getSiblings()) w += width(sibling, b);
        return w;
    }

    private static int width(String s, boolean bold) {
        int w = 0;
        // Counts every char, § codes included; Minecraft skips formatting codes.
        for (int i = 0; i < s.length(); i++) w += advance(s.charAt(i), bold);
        return w;
    }

    /**
     * Fixed per-character table here; Minecraft reads each advance from the loaded font, so widths
     * can differ.
     */
    private static int advance(char c, boolean bold) {
        int w = switch (c) {
            case 'i', '!', '.', ',', ':', ';', '|', '\'' -> 2;
            case 'l', '`' -> 3;
            case 't', 'I', ' ', '[', ']' -> 4;
            case 'f', 'k', '(', ')', '<', '>', '{', '}', '"', '*' -> 5;
            case '@', '~' -> 7;
            default -> 6;
        };
        return bold ? w + 1 : w;
    }
}
