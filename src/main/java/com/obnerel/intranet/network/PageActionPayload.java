/*
 * Client-to-server user action on a page, carrying the form's key-value input. ModNetwork passes
 * it to PageActionPayload's handler, PageServer.action, on the server thread. The limits are
 * public because MessengerActionPayload encodes its params with the same three bounds, so changing
 * them changes both wire formats.
 */
package com.obnerel.intranet.network;

import com.obnerel.intranet.device.Device;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S. A user action on a page, carrying form input.
 */
public record PageActionPayload(
        int request,
        Device device,
        String app,
        String url,
        String action,
        Map<String, String> params) implements CustomPacketPayload {

    /**
     * Char caps are 64 for the action name, 16 params at most, 64 per key and 512 per value. One
     * params map therefore holds at most 16 × (64 + 512) = 9216 chars.
     */
    public static final int MAX_ACTION = 64;
    public static final int MAX_PARAMS = 16;
    public static final int MAX_KEY = 64;
    public static final int MAX_VALUE = 512;

    public static final Type<PageActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intranet", "page_action"));

    /**
     * app and url reuse RequestPagePayload's bounds, so an action can name any page a request
     * could. Decoding fills a HashMap, and the map codec rejects more than 16 entries.
     */
    public static final StreamCodec<FriendlyByteBuf, PageActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PageActionPayload::request,
            Device.STREAM_CODEC, PageActionPayload::device,
            ByteBufCodecs.stringUtf8(RequestPagePayload.MAX_APP), PageActionPayload::app,
            ByteBufCodecs.stringUtf8(RequestPagePayload.MAX_URL), PageActionPayload::url,
            ByteBufCodecs.stringUtf8(MAX_ACTION), PageActionPayload::action,
            ByteBufCodecs.map(HashMap::new,
                    ByteBufCodecs.stringUtf8(MAX_KEY),
                    ByteBufCodecs.stringUtf8(MAX_VALUE),
                    MAX_PARAMS), PageActionPayload::params,
            PageActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
