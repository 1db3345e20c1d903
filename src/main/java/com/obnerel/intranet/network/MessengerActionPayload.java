/*
 * Client-to-server record of one action a player takes on a messenger contact. It carries the
 * request id, the device, the app and messenger names, and form-style parameters. ModNetwork
 * passes the decoded record to MessengerServer.action on the server thread. The string limits come
 * from MessengerRequestPayload and PageActionPayload, so changing those constants also changes
 * this wire format.
 */
package com.obnerel.intranet.network;

import com.obnerel.intranet.device.Device;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S. An action on a messenger contact, with its parameters.
 */
public record MessengerActionPayload(int request, Device device, String app, String messenger,
                                String contact, String action, Map<String, String> params)
        implements CustomPacketPayload {

    /**
     * Id intranet:messenger_action, registered as server-bound in ModNetwork.
     */
    public static final Type<MessengerActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intranet", "messenger_action"));

    /**
     * Same limits as PageActionPayload's params. HashMap does not keep the sender's order.
     */
    private static final StreamCodec<ByteBuf, Map<String, String>> PARAMS = ByteBufCodecs.map(
            HashMap::new, ByteBufCodecs.stringUtf8(PageActionPayload.MAX_KEY),
            ByteBufCodecs.stringUtf8(PageActionPayload.MAX_VALUE), PageActionPayload.MAX_PARAMS);

    /**
     * Fields are written one by one rather than through composite, so the decoder must read them
     * in exactly the encoder's order. That holds because Java evaluates constructor arguments left
     * to right, which here is record component order.
     */
    public static final StreamCodec<FriendlyByteBuf, MessengerActionPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // request is a VarInt, so small ids are cheap: 127 fits in one byte, while 128
                // needs two.
                ByteBufCodecs.VAR_INT.encode(buf, p.request());
                Device.STREAM_CODEC.encode(buf, p.device());
                ByteBufCodecs.stringUtf8(MessengerRequestPayload.MAX_MESSENGER).encode(buf, p.app());
                ByteBufCodecs.stringUtf8(MessengerRequestPayload.MAX_MESSENGER).encode(buf, p.messenger());
                // contact is capped at 128 chars, matching MessengerRequestPayload's contact
                // bound, and action is capped at 64. A longer string makes encoding fail.
                ByteBufCodecs.stringUtf8(128).encode(buf, p.contact());
                ByteBufCodecs.stringUtf8(64).encode(buf, p.action());
                // params goes last, and the map codec rejects more than
                // PageActionPayload.MAX_PARAMS (16) entries.
                PARAMS.encode(buf, p.params());
            },
            buf -> new MessengerActionPayload(
                    ByteBufCodecs.VAR_INT.decode(buf),
                    Device.STREAM_CODEC.decode(buf),
                    ByteBufCodecs.stringUtf8(MessengerRequestPayload.MAX_MESSENGER).decode(buf),
                    ByteBufCodecs.stringUtf8(MessengerRequestPayload.MAX_MESSENGER).decode(buf),
                    ByteBufCodecs.stringUtf8(128).decode(buf),
                    ByteBufCodecs.stringUtf8(64).decode(buf),
                    PARAMS.decode(buf)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
