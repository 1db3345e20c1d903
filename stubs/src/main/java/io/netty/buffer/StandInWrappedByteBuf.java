// Stand-in shim (not in netty): a public face of netty's package-private WrappedByteBuf, so FriendlyByteBuf can delegate.
package io.netty.buffer;

/** Delegates every ByteBuf call to the wrapped buffer; works on the plain classpath, not under JPMS. */
public class StandInWrappedByteBuf extends WrappedByteBuf {
    protected StandInWrappedByteBuf(ByteBuf buf) {
        super(buf);
    }
}
