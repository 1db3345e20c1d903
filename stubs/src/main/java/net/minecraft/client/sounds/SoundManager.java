// Stand-in for Minecraft 1.21.1's net.minecraft.client.sounds.SoundManager: plays nothing, records each play.
// Host hook: played() -> the sounds played so far, in order.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
    }

    public List<SoundInstance> played() {
        return played;
    }
}
