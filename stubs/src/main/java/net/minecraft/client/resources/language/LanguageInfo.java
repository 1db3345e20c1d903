// Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.language.LanguageInfo.
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

public record LanguageInfo(String region, String name, boolean bidirectional) {
    public Component toComponent() {
        return Component.literal(name + " (" + region + ")");
    }
}
