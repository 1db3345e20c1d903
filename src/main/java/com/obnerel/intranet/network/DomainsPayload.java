/*
 * Carries the server's domain-name map to the client, where ModNetwork hands it to Domains.sync on
 * the client main thread. Keys and values are each limited to Domains.MAX_LENGTH chars, and the
 * entry count is limited to Domains.MAX_DOMAINS. Decoding fills a LinkedHashMap, so the client
 * sees the entries in the order they were written.
 */
package com.obnerel.intranet.network;

import com.obnerel.intranet.web.Domains;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C. The domain map, synced into {@code Domains} on the client.
 */
public record DomainsPayload(Map<String, String> domains) implements CustomPacketPayload {

    /**
     * The id intranet:domains is what the registrar pairs with STREAM_CODEC, so client and server
     * must both register it.
     */
    public static final Type<DomainsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intranet", "domains"));

    // Capped at 256 entries.
    public static final StreamCodec<FriendlyByteBuf, DomainsPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.map(LinkedHashMap::new, ByteBufCodecs.stringUtf8(Domains.MAX_LENGTH),
                    ByteBufCodecs.stringUtf8(Domains.MAX_LENGTH), Domains.MAX_DOMAINS),
            DomainsPayload::domains,
            DomainsPayload::new);

    /**
     * Returns TYPE so the network layer can find the codec and handler registered for this record.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
