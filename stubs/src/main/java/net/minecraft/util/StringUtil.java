// Stand-in for Minecraft 1.21.1's net.minecraft.util.StringUtil (real: chat character filtering).
package net.minecraft.util;

public final class StringUtil {
    private StringUtil() {
    }

    /** Everything but the section sign, control characters and DEL. */
    public static boolean isAllowedChatCharacter(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    public static String filterText(String text) {
        return filterText(text, false);
    }

    /** Keeps the allowed characters, and line breaks when {@code allowLineBreaks}. */
    public static String filterText(String text, boolean allowLineBreaks) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (isAllowedChatCharacter(c) || allowLineBreaks && c == '\n') {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
