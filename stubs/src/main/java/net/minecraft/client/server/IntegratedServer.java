// Stand-in for Minecraft 1.21.1's net.minecraft.client.server.IntegratedServer (the singleplayer server).
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

/**
 * Takes just a world folder.
 */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldDir) {
        super(worldDir);
    }
}
