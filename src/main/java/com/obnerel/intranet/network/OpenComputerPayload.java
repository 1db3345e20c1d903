/*
 * Server-to-client signal to open the computer screen for one block position. The record carries
 * only that BlockPos, and ModNetwork passes it to ClientPayloads.openComputer on the client
 * thread.
 */
package com.obnerel.intranet.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C. Opens the computer screen for the block at {@code pos}, handled
 * through {@code ClientPayloads}.
 */
public record OpenComputerPayload(BlockPos pos) implements CustomPacketPayload {

    /**
     * Id intranet:open_computer, registered as client-bound.
     */
    public static final Type<OpenComputerPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intranet", "open_computer"));

    /**
     * BlockPos.STREAM_CODEC packs the position into a single long, so the payload body is eight
     * bytes.
     */
    public static final StreamCodec<FriendlyByteBuf, OpenComputerPayload> STREAM_CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, OpenComputerPayload::pos, OpenComputerPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
