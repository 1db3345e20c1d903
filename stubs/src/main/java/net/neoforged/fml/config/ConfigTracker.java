// Stand-in for FML's net.neoforged.fml.config.ConfigTracker (keeps the registered configs; the host loads them).
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Host: {@link #loadServerConfigs(Path)} when a world starts, {@link #unloadServerConfigs()} when it
 * stops. The files are only read, never written; a missing file leaves every value at its default.
 */
public final class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigTracker.class);

    private final List<ModConfig> configs = new ArrayList<>();

    private ConfigTracker() {
    }

    public synchronized void track(ModConfig config) {
        // Configs with the same file name are both kept here, while FML rejects the second as a
        // file conflict.
        configs.add(config);
    }

    /** Host: reads each SERVER config from {@code <worldDir>/serverconfig/<modid>-server.toml}. */
    public synchronized void loadServerConfigs(Path worldDir) {
        for (ModConfig c : configs) {
            // COMMON, CLIENT and STARTUP configs are tracked but never loaded here.
            if (c.getType() != ModConfig.Type.SERVER) continue;
            Path file = worldDir.resolve("serverconfig").resolve(c.getFileName());
            UnmodifiableConfig data;
            try {
                data = new TomlParser().parse(file, FileNotFoundAction.READ_NOTHING);
            } catch (ParsingException e) {
                LOGGER.warn("Config {} could not be read, using the defaults", file, e);
                data = null;
            }
            c.getSpec().acceptConfig(data);
        }
    }

    /** Host: the SERVER configs go back to their defaults. */
    public synchronized void unloadServerConfigs() {
        for (ModConfig c : configs) {
            if (c.getType() == ModConfig.Type.SERVER) c.getSpec().acceptConfig(null);
        }
    }
}
