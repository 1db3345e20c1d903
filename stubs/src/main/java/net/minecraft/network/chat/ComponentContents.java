// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.ComponentContents (here: resolves to plain text).
package net.minecraft.network.chat;

public interface ComponentContents {
    /** Stand-in for MC's visit: the text these contents show, without siblings. */
    String resolve();
}
