// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientPacketListener: the tab list mirrors the
// server's player list; each player keeps one PlayerInfo (latency 0 until the host sets it).
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

/**
 * Entries come straight from the server's player list, made once per UUID and never removed, where
 * Minecraft builds them from player-info packets.
 */
public class ClientPacketListener {
    private final MinecraftServer server;
    private final Map<UUID, PlayerInfo> infos = new HashMap<>();

    public ClientPacketListener(MinecraftServer server) {
        this.server = server;
    }

    @Nullable
    public PlayerInfo getPlayerInfo(UUID id) {
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        return p == null ? null : info(p);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        return players.stream().map(this::info).toList();
    }

    private PlayerInfo info(ServerPlayer p) {
        return infos.computeIfAbsent(p.getUUID(), id -> new PlayerInfo(p.getGameProfile()));
    }
}
