// Stand-in for Minecraft 1.21.1's net.minecraft.core.HolderLookup (only Provider's ops factory).
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import net.minecraft.resources.RegistryOps;

/**
 * Provider has no lookup methods.
 */
public interface HolderLookup<T> {
    interface Provider {
        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
            return RegistryOps.create(ops, this);
        }
    }
}
