// Stand-in for Minecraft 1.21.1's net.minecraft.core.DefaultedRegistry (unknown ids answer the default).
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface DefaultedRegistry<T> extends Registry<T> {
    ResourceLocation getDefaultKey();
}
