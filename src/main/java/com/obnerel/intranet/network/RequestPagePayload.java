/*
 * Client-to-server request for the page at a url, sent for a device and app with a request id.
 * ModNetwork runs PageServer.request for it on the server thread and logs failures with the
 * player's name.
 */
package com.obnerel.intranet.network;

import com.obnerel.intranet.device.Device;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S. Asks the server for the page at {@code url}.
 */
public record RequestPagePayload(int request, Device device, String app, String url) implements CustomPacketPayload {

    /**
     * These are public because PageActionPayload and PagePayload encode the same fields with them,
     * so raising one changes those formats too.
     */
    public static final int MAX_URL = 512;
    public static final int MAX_APP = 256;

    public static final Type<RequestPagePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intranet", "request_page"));

    /**
     * Writes request as a VarInt, then the device, then app and url as length-prefixed UTF-8
     * strings, in that order.
     */
    public static final StreamCodec<FriendlyByteBuf, RequestPagePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RequestPagePayload::request,
            Device.STREAM_CODEC, RequestPagePayload::device,
            ByteBufCodecs.stringUtf8(MAX_APP), RequestPagePayload::app,
            ByteBufCodecs.stringUtf8(MAX_URL), RequestPagePayload::url,
            RequestPagePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
