// Stand-in for Minecraft 1.21.1's net.minecraft.client.Options (only the language code).
package net.minecraft.client;

public class Options {
    public String languageCode = "en_us";
}
