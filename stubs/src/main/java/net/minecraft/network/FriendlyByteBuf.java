// Stand-in for Minecraft 1.21.1's net.minecraft.network.FriendlyByteBuf (a ByteBuf wrapper; no helper methods).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.StandInWrappedByteBuf;

public class FriendlyByteBuf extends StandInWrappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
