// Stand-in for Minecraft 1.21.1's net.minecraft.network.codec.ByteBufCodecs (real wire format and length limits).
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.IntFunction;

public interface ByteBufCodecs {
    /** One byte, 1 or 0. */
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    /** One signed byte. */
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, b) -> buf.writeByte(b), ByteBuf::readByte);
    /** 7 bits per byte, low bits first, high bit set while more follow: 1 to 5 bytes, negatives take 5. */
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);

    /** A VarInt byte length and the UTF-8 bytes; at most {@code maxLength} chars and {@code 3 * maxLength} bytes. */
    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, s) -> {
            if (s.length() > maxLength) {
                throw new EncoderException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
            }
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int length = readVarInt(buf);
            long maxBytes = 3L * maxLength;
            if (length > maxBytes) {
                throw new DecoderException("String too big (" + length + " bytes encoded, max " + maxBytes + ")");
            }
            if (length < 0) {
                throw new DecoderException("Negative string length " + length);
            }
            if (length > buf.readableBytes()) {
                throw new DecoderException("Not enough bytes: expected " + length + ", got " + buf.readableBytes());
            }
            String s = buf.toString(buf.readerIndex(), length, StandardCharsets.UTF_8);
            buf.skipBytes(length);
            if (s.length() > maxLength) {
                throw new DecoderException("String too long (" + s.length() + " characters, max " + maxLength + ")");
            }
            return s;
        });
    }

    /** A VarInt count (at most {@code maxSize} both ways), then key and value of each entry in iteration order. */
    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
            StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec, int maxSize) {
        return StreamCodec.of((buf, map) -> {
            if (map.size() > maxSize) {
                throw new EncoderException(map.size() + " map entries is more than the maximum of " + maxSize);
            }
            writeVarInt(buf, map.size());
            map.forEach((k, v) -> {
                keyCodec.encode(buf, k);
                valueCodec.encode(buf, v);
            });
        }, buf -> {
            int size = readVarInt(buf);
            if (size > maxSize) {
                throw new DecoderException(size + " map entries is more than the maximum of " + maxSize);
            }
            // Minecraft hands the factory min(count, 65536) as the capacity; this stub passes the
            // count uncapped and clamps a negative count to 0, so a negative count decodes as an
            // empty map here.
            M map = factory.apply(Math.max(0, size));
            for (int i = 0; i < size; i++) {
                K k = keyCodec.decode(buf);
                map.put(k, valueCodec.decode(buf));
            }
            return map;
        });
    }

    private static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    private static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new DecoderException("VarInt too big");
    }
}
