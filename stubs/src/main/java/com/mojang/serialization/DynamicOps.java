// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.DynamicOps (only strings, ints and maps).
package com.mojang.serialization;

import java.util.Map;

public interface DynamicOps<T> {
    T empty();

    T createString(String value);

    T createInt(int value);

    /** A map value from these entries, keys made with {@link #createString}. */
    T createMap(Map<T, T> map);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    /** The entry {@code key} of a map value; an error when there is none. */
    DataResult<T> get(T input, String key);
}
