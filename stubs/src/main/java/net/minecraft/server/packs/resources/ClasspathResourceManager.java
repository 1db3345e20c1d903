// Stand-in for MC's pack-backed resource manager: <root>/<ns>/<path> from the classpath (directories and jars).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/** Root "assets" for client resources, "data" for server data. The first classpath entry wins. */
public class ClasspathResourceManager implements ResourceManager {
    private final String root;

    public ClasspathResourceManager(String root) {
        this.root = root;
    }

    private static ClassLoader loader() {
        return ClasspathResourceManager.class.getClassLoader();
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation id) {
        URL url = loader().getResource(root + "/" + id.getNamespace() + "/" + id.getPath());
        return Optional.ofNullable(url).map(Resource::new);
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String directory, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        try {
            Enumeration<URL> roots = loader().getResources(root + "/");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (url.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        for (JarEntry entry : (Iterable<JarEntry>) jar.stream()::iterator) {
                            if (!entry.isDirectory() && entry.getName().startsWith(root + "/")) {
                                add(out, entry.getName().substring(root.length() + 1), directory, filter,
                                        "jar:" + connection.getJarFileURL() + "!/" + entry.getName());
                            }
                        }
                    }
                } else if (url.getProtocol().equals("file")) {
                    Path base = Path.of(url.toURI());
                    try (Stream<Path> files = Files.walk(base)) {
                        for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                            add(out, base.relativize(file).toString().replace('\\', '/'), directory, filter,
                                    file.toUri().toString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** relative is "<ns>/<path>"; files whose path is not a valid id are skipped, as in MC. */
    private static void add(Map<ResourceLocation, Resource> out, String relative, String directory,
            Predicate<ResourceLocation> filter, String url) throws IOException {
        int slash = relative.indexOf('/');
        if (slash < 0 || !relative.startsWith(directory + "/", slash + 1)) {
            return;
        }
        ResourceLocation id = ResourceLocation.tryBuild(relative.substring(0, slash), relative.substring(slash + 1));
        // When two classpath entries hold the same id, the one seen first is kept, while in MC a
        // higher pack overrides a lower one.
        if (id != null && !out.containsKey(id) && filter.test(id)) {
            out.put(id, new Resource(URI.create(url).toURL()));
        }
    }
}
