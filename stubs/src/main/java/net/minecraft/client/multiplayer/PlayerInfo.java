// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.PlayerInfo (tab-list entry; latency settable).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

/**
 * Keeps only profile and latency, without Minecraft's game mode or skin.
 */
public class PlayerInfo {
    private final GameProfile profile;
    private int latency;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public int getLatency() {
        return latency;
    }

    /** Host hook (package-private in MC; the server's ping updates it). */
    public void setLatency(int latency) {
        this.latency = latency;
    }
}
