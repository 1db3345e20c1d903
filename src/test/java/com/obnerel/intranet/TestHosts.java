/*
 * Builds hosts for tests that share one temporary root and one set of system properties. The
 * static block sets these once, before any Host is constructed, so the mod list and config folder
 * are the same for every test and only the world folder changes. Passing an existing world path
 * starts a host again on what an earlier host left there.
 */
package com.obnerel.intranet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.obnerel.intranet.example.Host;

/** Starts the example's host for tests: the mod loaded once, each host on a fresh world. */
public final class TestHosts {
    public static final Path ROOT;

    static {
        try {
            // Created once per JVM run; the config folder and every world folder sit under it.
            ROOT = Files.createTempDirectory("intranet-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("intranet.mods", "money,tycooncalendar,mekanism,ae2,create,modern_industrialization,solarflux");
        System.setProperty("intranet.configDir", ROOT.resolve("config").toString());
        System.setProperty("money.start", "100000000");
    }

    private TestHosts() {
    }

    /** A host on a new, empty world. */
    public static Host start() {
        try {
            return start(Files.createTempDirectory(ROOT, "world"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A host on this world folder (a restart when a host ran on it before). */
    public static Host start(Path world) {
        // Set immediately before construction so the new Host can pick up this world folder; two
        // hosts started on one path use the same folder.
        System.setProperty("intranet.world", world.toString());
        return new Host();
    }
}
