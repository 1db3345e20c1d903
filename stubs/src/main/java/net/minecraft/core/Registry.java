// Stand-in for Minecraft 1.21.1's net.minecraft.core.Registry (real behaviour: id <-> value lookups, registration).
package net.minecraft.core;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** The value under the id, null if there is none (a defaulted registry answers its default). */
    T get(ResourceLocation id);

    boolean containsKey(ResourceLocation id);

    /** The id of a value, null if it is not registered (a defaulted registry answers its default id). */
    ResourceLocation getKey(T value);

    Set<ResourceLocation> keySet();

    /** Adds the value under the id; throws IllegalStateException if either is already registered. */
    static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        ((MappedRegistry<? super T>) registry).register(id, value);
        return value;
    }
}
