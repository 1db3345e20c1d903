// Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.sounds.SoundInstance (what a played sound is).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

/**
 * Only location, volume and pitch.
 */
public interface SoundInstance {
    ResourceLocation getLocation();

    float getVolume();

    float getPitch();
}
