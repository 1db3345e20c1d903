/*
 * Server-to-client reply with the notes data for a numbered client request, handed to
 * ClientPayloads.notes on the client thread.
 */
package com.obnerel.intranet.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C. The notes data for a request.
 */
public record NotesPayload(int request, String data) implements CustomPacketPayload {

    /**
     * 64 * 1024 = 65536 chars; longer data makes the codec fail on encode or decode.
     */
    public static final int MAX_DATA = 64 * 1024;

    public static final Type<NotesPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intranet", "notes"));

    /**
     * Writes request as a VarInt, then data as a length-prefixed UTF-8 string.
     */
    public static final StreamCodec<FriendlyByteBuf, NotesPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, NotesPayload::request,
            ByteBufCodecs.stringUtf8(MAX_DATA), NotesPayload::data,
            NotesPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
