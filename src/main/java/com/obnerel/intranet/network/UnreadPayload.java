/*
 * Server-to-client flag telling the client whether to show the unread badge. ModNetwork applies it
 * through UnreadBadge.set on the client thread.
 */
package com.obnerel.intranet.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** S2C. Server tells a client whether to show the unread badge. */
public record UnreadPayload(boolean unread) implements CustomPacketPayload {

    public static final Type<UnreadPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intranet", "unread"));

    /**
     * BOOL writes a single byte, so the whole payload body is one byte; a plain ByteBuf is enough.
     */
    public static final StreamCodec<ByteBuf, UnreadPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, UnreadPayload::unread, UnreadPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
