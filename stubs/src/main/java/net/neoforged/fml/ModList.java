// Stand-in for FML's net.neoforged.fml.ModList (which mods are loaded; the host sets them).
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Loaded mods: "intranet" always, plus the comma list in the system property {@code intranet.mods}
 * (read on first use) or the ids given to {@link #setLoaded}. A loaded mod without a container
 * added through {@link #add} gets one with version "0.0.0".
 */
public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private static Map<String, ModContainer> mods;

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods().containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods().get(modId));
    }

    /** Host: the loaded mods become "intranet" plus these; containers added before are kept. */
    public static synchronized void setLoaded(String... modIds) {
        // A container added for an id that modIds leaves out is dropped, so that mod stops being
        // loaded.
        Map<String, ModContainer> old = mods == null ? Map.of() : mods;
        Map<String, ModContainer> now = new LinkedHashMap<>();
        now.put("intranet", old.getOrDefault("intranet", new ModContainer("intranet", "0.0.0")));
        for (String id : modIds) {
            if (!id.isBlank()) now.put(id.strip(), old.getOrDefault(id.strip(), new ModContainer(id.strip(), "0.0.0")));
        }
        mods = now;
    }

    /** Host: marks the container's mod as loaded, with this container (and its version). */
    public static synchronized void add(ModContainer container) {
        mods().put(container.getModId(), container);
    }

    private static synchronized Map<String, ModContainer> mods() {
        // An empty property splits into one blank id, which is skipped, leaving only intranet.
        if (mods == null) setLoaded(System.getProperty("intranet.mods", "").split(","));
        return mods;
    }
}
