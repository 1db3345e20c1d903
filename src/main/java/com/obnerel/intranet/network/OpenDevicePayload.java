/*
 * Server-to-client signal to open the intranet screen for one Device.Kind. ModNetwork runs
 * ClientPayloads.openDevice with it on the client thread.
 */
package com.obnerel.intranet.network;

import com.obnerel.intranet.device.Device;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C. Opens the intranet screen for a device kind, handled through
 * {@code ClientPayloads}.
 */
public record OpenDevicePayload(Device.Kind kind) implements CustomPacketPayload {

    public static final Type<OpenDevicePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intranet", "open_device"));

    /**
     * Maps Device.KIND_CODEC onto the record, so the wire form is just the kind's own encoding. A
     * plain ByteBuf suffices for this codec.
     */
    public static final StreamCodec<ByteBuf, OpenDevicePayload> STREAM_CODEC =
            Device.KIND_CODEC.map(OpenDevicePayload::new, OpenDevicePayload::kind);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
