// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.resources.PreparableReloadListener (reloads at once).
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** Host: reads the data and applies it (MC's prepare and apply stages in one call). */
    void reload(ResourceManager manager);
}
