/*
 * Client-to-server query for the messenger data of one app, messenger and contact on a given
 * device. ModNetwork runs MessengerServer.request for it on the server thread and logs any runtime
 * or linkage failure instead of letting it escape. MAX_MESSENGER is the shared bound for app and
 * messenger names in all three messenger payloads.
 */
package com.obnerel.intranet.network;

import com.obnerel.intranet.device.Device;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S. Asks the server for messenger data.
 */
public record MessengerRequestPayload(int request, Device device, String app, String messenger, String contact)
        implements CustomPacketPayload {

    /**
     * Char limit for app and messenger, also read by MessengerActionPayload and MessengerPayload.
     */
    public static final int MAX_MESSENGER = 256;

    /**
     * Id intranet:messenger_request, registered as server-bound.
     */
    public static final Type<MessengerRequestPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intranet", "messenger_request"));

    /**
     * Fields are written in component order. app and messenger each fail beyond 256 chars, and
     * contact fails beyond 128.
     */
    public static final StreamCodec<FriendlyByteBuf, MessengerRequestPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, MessengerRequestPayload::request,
            Device.STREAM_CODEC, MessengerRequestPayload::device,
            ByteBufCodecs.stringUtf8(MAX_MESSENGER), MessengerRequestPayload::app,
            ByteBufCodecs.stringUtf8(MAX_MESSENGER), MessengerRequestPayload::messenger,
            ByteBufCodecs.stringUtf8(128), MessengerRequestPayload::contact,
            MessengerRequestPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
