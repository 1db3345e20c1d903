// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredHolder (a registry entry bound at registration).
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceLocation id;
    private R value;

    protected DeferredHolder(ResourceLocation id) {
        this.id = id;
    }

    /** Throws until the RegisterEvent of its registry has registered the entry, as in NeoForge. */
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + id);
        return (T) value;
    }

    public ResourceLocation getId() {
        return id;
    }

    /**
     * Set only when RegisterEvent runs this holder's supplier; NeoForge looks the id up in its
     * registry.
     */
    void bind(R value) {
        this.value = value;
    }
}
