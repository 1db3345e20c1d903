// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor (sends through StandInNetwork).
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        StandInNetwork.toServer(payload);
        for (CustomPacketPayload p : payloads) StandInNetwork.toServer(p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        StandInNetwork.toClient(player, payload);
        for (CustomPacketPayload p : payloads) StandInNetwork.toClient(player, p);
    }
}
