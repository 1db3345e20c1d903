/*
 * Server-to-client reply carrying messenger data or a notice for an app, tied to the client's call
 * by the request id. ModNetwork hands it to ClientPayloads.messenger on the client thread.
 */
package com.obnerel.intranet.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C. Messenger data for an app, or a notice.
 */
public record MessengerPayload(int request, String app, String data, String notice) implements CustomPacketPayload {

    public static final Type<MessengerPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intranet", "messenger"));

    /**
     * data may be up to 262144 chars, the same cap PagePayload uses for a page. notice shares
     * PagePayload.MAX_NOTICE (4096), and app shares MAX_MESSENGER (256).
     */
    public static final StreamCodec<FriendlyByteBuf, MessengerPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, MessengerPayload::request,
            ByteBufCodecs.stringUtf8(MessengerRequestPayload.MAX_MESSENGER), MessengerPayload::app,
            ByteBufCodecs.stringUtf8(262144), MessengerPayload::data,
            ByteBufCodecs.stringUtf8(PagePayload.MAX_NOTICE), MessengerPayload::notice,
            MessengerPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
