// Stand-in for Minecraft 1.21.1's net.minecraft.locale.Language (with NeoForge's getLanguageData; en_us from the classpath).
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.slf4j.Logger;

public abstract class Language {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static volatile Language instance;

    /** The installed language; on first use, {@link #loadDefault()}. */
    public static Language getInstance() {
        Language language = instance;
        if (language == null) {
            // The language loads on the first call here, not when the class initialises as in
            // Minecraft, so two threads arriving together may each load one.
            instance = language = loadDefault();
        }
        return language;
    }

    /** Installs the language that {@code getInstance()}, Component and I18n read from. */
    public static void inject(Language language) {
        instance = language;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    /** NeoForge's addition: the whole key to translation table. */
    public abstract Map<String, String> getLanguageData();

    /** Stand-in host hook: a language answering from this table, taken as it is. */
    public static Language of(Map<String, String> table) {
        Map<String, String> data = Collections.unmodifiableMap(new LinkedHashMap<>(table));
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return data.getOrDefault(key, fallback);
            }

            @Override
            public boolean has(String key) {
                return data.containsKey(key);
            }

            @Override
            public Map<String, String> getLanguageData() {
                return data;
            }
        };
    }

    /**
     * Stand-in host hook: every assets/&lt;ns&gt;/lang/en_us.json on the classpath merged into one language.
     * As MC's loader does, numeric patterns such as %d, %2$d or %.1f are rewritten to %s (%2$s).
     */
    public static Language loadDefault() {
        Map<String, String> table = new LinkedHashMap<>();
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (JarEntry e : Collections.list(jar.entries())) {
                        if (e.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                            read(jar.getInputStream(e), e.getName(), table);
                        }
                    }
                } else if (root.getProtocol().equals("file")) {
                    try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
                        for (Path ns : namespaces.toList()) {
                            Path file = ns.resolve("lang/en_us.json");
                            if (Files.isRegularFile(file)) {
                                read(Files.newInputStream(file), file.toString(), table);
                            }
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            LOGGER.error("Couldn't list the language files", e);
        }
        return of(table);
    }

    private static void read(InputStream in, String name, Map<String, String> table) {
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet()) {
                table.put(e.getKey(), e.getValue().getAsString().replaceAll("%(\\d+\\$)?[\\d.]*[df]", "%$1s"));
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Couldn't read strings from {}", name, e);
        }
    }
}
