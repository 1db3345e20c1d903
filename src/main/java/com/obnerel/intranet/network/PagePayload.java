/*
 * Server-to-client reply with either a page document for a url or a notice, matched to the
 * client's call by request. ModNetwork hands it to ClientPayloads.page on the client thread.
 * MAX_NOTICE is also the notice bound of MessengerPayload.
 */
package com.obnerel.intranet.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C. A page document for a url, or a notice.
 */
public record PagePayload(int request, String url, String page, String notice) implements CustomPacketPayload {

    /**
     * Char limit for the notice, also read by MessengerPayload.
     */
    public static final int MAX_NOTICE = 4096;

    public static final Type<PagePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intranet", "page"));

    /**
     * url shares RequestPagePayload.MAX_URL (512). page may be up to 0x40000 = 262144 chars, the
     * same cap as MessengerPayload's data.
     */
    public static final StreamCodec<FriendlyByteBuf, PagePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PagePayload::request,
            ByteBufCodecs.stringUtf8(RequestPagePayload.MAX_URL), PagePayload::url,
            ByteBufCodecs.stringUtf8(0x40000), PagePayload::page,
            ByteBufCodecs.stringUtf8(MAX_NOTICE), PagePayload::notice,
            PagePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
