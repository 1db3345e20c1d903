// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.FormattedText (only its plain text).
package net.minecraft.network.chat;

public interface FormattedText {
    /** The plain text, translations resolved. */
    String getString();
}
