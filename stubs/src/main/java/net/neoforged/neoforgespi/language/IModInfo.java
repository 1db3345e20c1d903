// Stand-in for NeoForge SPI's net.neoforged.neoforgespi.language.IModInfo (a mod's id and version).
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

/**
 * NeoForge's interface declares many more methods.
 */
public interface IModInfo {
    String getModId();

    ArtifactVersion getVersion();
}
