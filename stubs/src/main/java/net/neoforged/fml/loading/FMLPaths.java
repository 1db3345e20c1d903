// Stand-in for FML's net.neoforged.fml.loading.FMLPaths (the game's directories).
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    /** The system property {@code intranet.configDir} (default "run/config"), read on each get(). */
    CONFIGDIR;

    /** The directory as an absolute path; it is created if missing, as the loader does at start. */
    public Path get() {
        Path dir = Path.of(System.getProperty("intranet.configDir", "run/config")).toAbsolutePath();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            // Throws on every get() here; FML's get() returns a stored path.
            throw new UncheckedIOException(e);
        }
        return dir;
    }
}
