package com.obnerel.intranet.client.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * The light/dark choice for all sites, plus the desktop wallpaper, kept in a client config file. The
 * choice is global: the {@code url} parameters do not change the result. A missing, corrupt or empty
 * file just leaves every site light instead of crashing the load.
 */
public final class SiteThemes {
    private static final String FILE = "intranet-client.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Lazily loaded; the global flag and the desktop wallpaper ride in the same file. */
    private static Boolean dark;
    private static String wallpaper = "";

    private SiteThemes() {}

    /** True when every site is shown in the dark theme. */
    public static boolean isDark(String url) {
        // The url is ignored; the choice applies to every site.
        return load();
    }

    /** The theme {@code url}'s content should render with right now. */
    public static PageTheme theme(String url) {
        return isDark(url) ? PageTheme.DARK : PageTheme.LIGHT;
    }

    /** Flip the global theme and persist it. */
    public static void toggle(String url) {
        // Loads first so the flip starts from the stored value.
        dark = !load();
        save();
    }

    /** Set the global theme and persist it; a no-op if unchanged, so the file is not rewritten. */
    public static void set(String url, boolean isDark) {
        if (load() != isDark) {
            dark = isDark;
            save();
        }
    }

    /** Desktop wallpaper id, or "" for the plain desktop. */
    public static String wallpaper() {
        load();
        return wallpaper;
    }

    /** Set the wallpaper (null clears it), persisted; a no-op if unchanged. */
    public static void setWallpaper(String id) {
        // Loads first so a later save does not overwrite the stored dark flag with the default.
        load();
        if (!wallpaper.equals(id)) {
            wallpaper = id == null ? "" : id;
            save();
        }
    }

    // ---- persistence ----

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE);
    }

    private static boolean load() {
        // The file is read once per session; later edits to it are not seen.
        if (dark != null) return dark;
        // Set before reading, so a failed read leaves everything light and is not retried.
        dark = false; // default state, also what a missing or unreadable file turns into
        Path path = file();
        if (Files.isRegularFile(path)) {
            try {
                JsonElement root = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), JsonElement.class);
                if (root != null && root.isJsonObject()) {
                    JsonObject o = root.getAsJsonObject();
                    // The dark key takes precedence over the legacy darkSites list.
                    if (o.get("dark") instanceof JsonPrimitive p && p.isBoolean()) {
                        dark = p.getAsBoolean();
                    } else if (o.get("darkSites") instanceof JsonArray legacy) {
                        // Migrate the old per-host list: any non-empty list turns the flag on.
                        dark = !legacy.isEmpty();
                    }
                    // A non-string wallpaper is ignored, leaving "".
                    if (o.get("wallpaper") instanceof JsonPrimitive wall && wall.isString()) {
                        wallpaper = wall.getAsString();
                    }
                }
            } catch (IOException | RuntimeException e) {
                // Values assigned before the failure are kept.
                LogUtils.getLogger().warn("Intranet: {} could not be read, all sites light", path, e);
            }
        }
        return dark;
    }

    private static void save() {
        JsonObject root = new JsonObject();
        // Only dark and wallpaper are written, so any darkSites list disappears on the first save.
        root.addProperty("dark", dark);
        if (!wallpaper.isEmpty()) root.addProperty("wallpaper", wallpaper);
        try {
            // The whole file is replaced. A failed write is only logged, and the in-memory value
            // stays changed.
            Files.writeString(file(), GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtils.getLogger().warn("Intranet: could not save {}", file(), e);
        }
    }
}
