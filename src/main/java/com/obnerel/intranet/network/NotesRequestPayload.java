/*
 * Client-to-server Notes operation on one note of a device, carrying that note's title and text.
 * ModNetwork runs NotesServer.request for it on the server thread and logs any failure with the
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
 * C2S. A Notes operation on a note, carrying its title and text.
 */
public record NotesRequestPayload(int request, Device device, String op, int note, String title, String text)
        implements CustomPacketPayload {

    /**
     * Id intranet:notes_request, registered as server-bound.
     */
    public static final Type<NotesRequestPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intranet", "notes_request"));

    /**
     * op is capped at 16 chars, title at 128 and text at 4256. note is a VarInt, so a small index
     * takes one byte while a negative one takes five.
     */
    public static final StreamCodec<FriendlyByteBuf, NotesRequestPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, NotesRequestPayload::request,
            Device.STREAM_CODEC, NotesRequestPayload::device,
            ByteBufCodecs.stringUtf8(16), NotesRequestPayload::op,
            ByteBufCodecs.VAR_INT, NotesRequestPayload::note,
            ByteBufCodecs.stringUtf8(128), NotesRequestPayload::title,
            ByteBufCodecs.stringUtf8(4256), NotesRequestPayload::text,
            NotesRequestPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
