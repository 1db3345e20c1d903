// Stand-in for Minecraft 1.21.1's net.minecraft.client.KeyboardHandler: the clipboard is an in-memory string.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text;
    }
}
