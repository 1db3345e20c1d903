// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.Codec (encode to and parse from any DynamicOps).
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
