// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.resources.ResourceManager (lookups by id and by folder).
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** The client's resources: assets/<ns>/<path> on the classpath. */
    ResourceManager CLASSPATH = new ClasspathResourceManager("assets");

    Optional<Resource> getResource(ResourceLocation id);

    /** Every file under <ns>/<directory>/ (at any depth) whose full id passes the filter. */
    Map<ResourceLocation, Resource> listResources(String directory, Predicate<ResourceLocation> filter);
}
