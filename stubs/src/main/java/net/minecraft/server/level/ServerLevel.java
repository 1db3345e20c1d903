// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerLevel (a level with its server and saved data).
package net.minecraft.server.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    /**
     * For the Nether and the End this stub also uses dimensions/minecraft/<path>/data, but MC
     * keeps their data under DIM-1 and DIM1.
     */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        // MC's layout: <world>/data for the overworld, <world>/dimensions/<ns>/<path>/data for the others.
        this.dataStorage = new DimensionDataStorage(dimension == OVERWORLD ? server.worldDir().resolve("data")
                : server.worldDir().resolve("dimensions").resolve(dimension.location().getNamespace())
                        .resolve(dimension.location().getPath()).resolve("data"), server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }
}
