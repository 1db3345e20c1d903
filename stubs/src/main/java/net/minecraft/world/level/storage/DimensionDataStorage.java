// Stand-in for Minecraft 1.21.1's DimensionDataStorage (real: cache by name, save dirty data; in memory per JVM).
package net.minecraft.world.level.storage;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved data lives in a static map keyed by data folder and name instead of on disk, so a new
 * server on the same world folder in the same JVM reads back what an earlier one saved.
 */
public class DimensionDataStorage {
    private static final Map<Path, Map<String, CompoundTag>> STORE = new ConcurrentHashMap<>();

    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder.toAbsolutePath().normalize();
        this.registries = registries;
    }

    /** The cached data under the name; else read from the store; else made new. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            CompoundTag stored = STORE.getOrDefault(dataFolder, Map.of()).get(name);
            // The stored tag goes to the deserializer as written; Minecraft first updates it
            // through the factory's data fix type.
            data = stored != null ? factory.deserializer().apply(stored, registries) : factory.constructor().get();
            cache.put(name, data);
        }
        return (T) data;
    }

    /** Writes each dirty entry into the store and marks it clean. */
    public synchronized void save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) {
                CompoundTag tag = data.save(new CompoundTag(), registries);
                STORE.computeIfAbsent(dataFolder, k -> new ConcurrentHashMap<>()).put(name, tag);
                data.setDirty(false);
            }
        });
    }
}
