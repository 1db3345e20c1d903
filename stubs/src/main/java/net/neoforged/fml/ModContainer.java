// Stand-in for FML's net.neoforged.fml.ModContainer (concrete here: the host makes one per mod).
package net.neoforged.fml;

import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModContainer {
    private final IModInfo info;

    public ModContainer(String modId, String version) {
        this.info = new Info(modId, new DefaultArtifactVersion(version));
    }

    public String getModId() {
        return info.getModId();
    }

    public IModInfo getModInfo() {
        return info;
    }

    /** Tracks the config; SERVER configs are loaded by ConfigTracker.INSTANCE.loadServerConfigs. */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        ConfigTracker.INSTANCE.track(new ModConfig(type, spec, this));
    }

    private record Info(String getModId, ArtifactVersion getVersion) implements IModInfo {
    }
}
