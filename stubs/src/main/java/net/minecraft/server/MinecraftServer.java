// Stand-in for Minecraft 1.21.1's net.minecraft.server.MinecraftServer (overworld, tick counter, in-memory saves).
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer {
    private final Path worldDir;
    private final WorldData worldData;
    private final PlayerList playerList = new PlayerList(this);
    private final ServerLevel overworld;
    private int tickCount;

    /** A server on the world folder; its level name is the folder's name. */
    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        String name = String.valueOf(worldDir.toAbsolutePath().normalize().getFileName());
        this.worldData = () -> name;
        this.overworld = new ServerLevel(this, Level.OVERWORLD);
    }

    /** Host accessor: the world folder. */
    public Path worldDir() {
        return worldDir;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Host: one server tick; counts it and moves the overworld's game time and day time on by 1. */
    public void tick() {
        tickCount++;
        overworld.setGameTime(overworld.getGameTime() + 1);
        // Day time always advances here, while MC moves it on only when the daylight-cycle game
        // rule is on.
        overworld.setDayTime(overworld.getDayTime() + 1);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RegistryAccess.Frozen registryAccess() {
        // Always the empty registry access here, unlike MC, whose server gives the registries it
        // loaded.
        return RegistryAccess.EMPTY;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    /** Host: saves each level's dirty saved data. */
    public void saveAll() {
        overworld.getDataStorage().save();
    }
}
