// Stand-in for FML's net.neoforged.fml.config.IConfigSpec (a config's shape; takes the values read from its file).
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import org.jetbrains.annotations.Nullable;

public interface IConfigSpec {
    /** Takes the values read from the file; null unloads the config, so the defaults answer again. */
    void acceptConfig(@Nullable UnmodifiableConfig config);
}
