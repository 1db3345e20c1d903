// Stand-in for Minecraft 1.21.1's net.minecraft.resources.ResourceLocation (real behaviour: validation, order).
package net.minecraft.resources;

import org.jetbrains.annotations.Nullable;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    public static final char NAMESPACE_SEPARATOR = ':';
    public static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** Throws ResourceLocationException when either part holds a character an id may not hold. */
    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        if (!isValidNamespace(namespace)) {
            throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: "
                    + namespace + NAMESPACE_SEPARATOR + path);
        }
        if (!isValidPath(path)) {
            throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: "
                    + namespace + NAMESPACE_SEPARATOR + path);
        }
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
    }

    /** "ns:path", or "path" / ":path" in the minecraft namespace; throws on a bad id. */
    public static ResourceLocation parse(String location) {
        int colon = location.indexOf(NAMESPACE_SEPARATOR);
        return fromNamespaceAndPath(colon >= 1 ? location.substring(0, colon) : DEFAULT_NAMESPACE,
                location.substring(colon + 1));
    }

    /** Like {@link #parse}, but null on a bad id. */
    public static @Nullable ResourceLocation tryParse(String location) {
        int colon = location.indexOf(NAMESPACE_SEPARATOR);
        return tryBuild(colon >= 1 ? location.substring(0, colon) : DEFAULT_NAMESPACE, location.substring(colon + 1));
    }

    public static @Nullable ResourceLocation tryBuild(String namespace, String path) {
        return isValidNamespace(namespace) && isValidPath(path) ? new ResourceLocation(namespace, path) : null;
    }

    /** Only [a-z0-9_.-]; the empty string passes. */
    public static boolean isValidNamespace(String namespace) {
        return namespace.chars().allMatch(c -> allowed(c, false));
    }

    /** Only [a-z0-9_.-/]; the empty string passes. */
    private static boolean isValidPath(String path) {
        return path.chars().allMatch(c -> allowed(c, true));
    }

    private static boolean allowed(int c, boolean path) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || path && c == '/';
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    /** {@code prefix.ns.path}; a '/' in the path stays as it is. */
    public String toLanguageKey(String prefix) {
        return prefix + "." + namespace + "." + path;
    }

    @Override
    public String toString() {
        return namespace + NAMESPACE_SEPARATOR + path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && namespace.equals(r.namespace) && path.equals(r.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    /** Path first, then namespace, as MC orders ids. */
    @Override
    public int compareTo(ResourceLocation other) {
        int c = path.compareTo(other.path);
        return c != 0 ? c : namespace.compareTo(other.namespace);
    }
}
