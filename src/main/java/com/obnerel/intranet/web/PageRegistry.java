package com.obnerel.intranet.web;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obnerel.intranet.Intranet;
import com.obnerel.intranet.api.Page;
import com.obnerel.intranet.api.PageAction;
import com.obnerel.intranet.api.PageProvider;
import com.obnerel.intranet.api.PageText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Every page in the net: data-file pages from the {@code intranet_page} folder,
 * registered providers, actions, tiles, and search entries.
 *
 * <p>Data-file pages are read again on every reload. A condition that throws is
 * logged once per entry and counts as false.
 */
public final class PageRegistry {

    /** The data folder the static pages are read from. */
    public static final String FOLDER = "intranet_page";

    /**
     * This map is replaced whole on each reload and never changed in place, so readers see either
     * the old set or the new one.
     */
    private static volatile Map<ResourceLocation, JsonObject> staticPages = Map.of();

    private static final Map<ResourceLocation, PageProvider> PROVIDERS = new ConcurrentHashMap<>();
    /** The providers that registered as a tree, covering the paths beneath them too. */
    private static final Set<ResourceLocation> TREES = ConcurrentHashMap.newKeySet();
    private static final Map<ResourceLocation, Map<String, PageAction>> ACTIONS = new ConcurrentHashMap<>();
    private static final List<ConditionalTile> TILES = new CopyOnWriteArrayList<>();
    private static final List<SearchEntry> SEARCH = new CopyOnWriteArrayList<>();

    /** Entries whose throwing condition was already logged. */
    private static final Set<Object> FAILED = ConcurrentHashMap.newKeySet();

    /** A search entry that appears only under a condition. */
    public record SearchEntry(String url, PageText title, PageText text, BooleanSupplier condition) {}

    /** A tile that appears only under a condition. */
    private record ConditionalTile(Page.Tile tile, BooleanSupplier condition) {}

    /**
     * Whether an entry applies. A condition that throws is caught here and
     * logged once per entry; the answer is then "no".
     */
    private static boolean holds(Object owner, String what, BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (RuntimeException | LinkageError e) {
            // FAILED is keyed by the entry itself and never cleared, so the warning comes once per
            // entry for the whole run. The condition is still tried on every call and may succeed
            // later. Records compare by value, so equal entries share one warning.
            if (FAILED.add(owner)) {
                Intranet.LOGGER.warn("Intranet condition of {} threw, entry left out: {}", what, e.toString());
            }
            return false;
        }
    }

    private PageRegistry() {
    }

    // === Registration ===

    /** Registers the provider of the {@code id} page. */
    public static void registerPage(ResourceLocation id, PageProvider provider) {
        // A second registration under the same id replaces the provider. It does not clear a tree
        // mark set earlier.
        PROVIDERS.put(id, provider);
    }

    /**
     * Registers the provider of the {@code id} page and marks it as a tree, so
     * the paths beneath {@code id} are meant to reach it as well.
     */
    public static void registerPageTree(ResourceLocation id, PageProvider provider) {
        PROVIDERS.put(id, provider);
        TREES.add(id);
    }

    /** Whether the {@code id} page was registered as a tree. */
    static boolean isTree(ResourceLocation id) {
        return TREES.contains(id);
    }

    /** Registers the handler of the {@code action} action of the {@code page} page. */
    public static void registerAction(ResourceLocation page, String action, PageAction handler) {
        // A later handler for the same page and action replaces the earlier one.
        ACTIONS.computeIfAbsent(page, k -> new ConcurrentHashMap<>()).put(action, handler);
    }

    /** Registers a tile shown while the condition holds. */
    public static void registerTile(Page.Tile tile, BooleanSupplier condition) {
        TILES.add(new ConditionalTile(tile, condition));
    }

    /** Registers a search entry offered while the condition holds. */
    public static void registerSearchEntry(String url, PageText title, PageText text, BooleanSupplier condition) {
        SEARCH.add(new SearchEntry(url, title, text, condition));
    }

    // === Querying ===

    /**
     * The provider registered under the id.
     *
     * @return the provider, or null if none is registered there
     */
    static PageProvider provider(ResourceLocation id) {
        return PROVIDERS.get(id);
    }

    /** The static page, as a copy the caller may change. Null if none lives there. */
    static JsonObject staticPage(ResourceLocation id) {
        JsonObject o = staticPages.get(id);
        // Copying keeps a caller's changes from reaching the shared page that other readers get.
        return o == null ? null : o.deepCopy();
    }

    /** All static pages, by id. */
    static Map<ResourceLocation, JsonObject> staticPages() {
        // The map cannot be changed, but the objects in it are shared; change a page only through
        // a staticPage copy.
        return staticPages;
    }

    /** Whether a provider or a static page lives under the id. */
    static boolean exists(ResourceLocation id) {
        // Only the exact id matches; paths beneath a tree are not counted.
        return PROVIDERS.containsKey(id) || staticPages.containsKey(id);
    }

    /**
     * Null when the page has no actions or not this one.
     */
    static PageAction action(ResourceLocation page, String action) {
        Map<String, PageAction> m = ACTIONS.get(page);
        return m == null ? null : m.get(action);
    }

    /** The tiles that currently apply, in the order of their registration. */
    static List<Page.Tile> tiles() {
        List<Page.Tile> out = new ArrayList<>();
        // Iterating the copy-on-write list works on a snapshot, so registering during this loop is
        // allowed.
        for (ConditionalTile t : TILES) {
            if (holds(t, "tile " + t.tile().url(), t.condition())) {
                out.add(t.tile());
            }
        }
        return out;
    }

    /** The search entries that currently apply. */
    static List<SearchEntry> searchEntries() {
        List<SearchEntry> out = new ArrayList<>();
        for (SearchEntry e : SEARCH) {
            if (holds(e, "search entry " + e.url(), e.condition())) {
                out.add(e);
            }
        }
        return out;
    }

    // === Data-file pages ===

    /**
     * Reads the pages from every {@code intranet_page} folder on reload. A file
     * that is not an object with a {@code blocks} array is logged and skipped.
     */
    public static final class Loader extends SimpleJsonResourceReloadListener {

        public Loader() {
            super(new Gson(), FOLDER);
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
            Map<ResourceLocation, JsonObject> pages = new HashMap<>();
            // The listener hands ids with the folder and ".json" removed:
            // data/datacenter/intranet_page/site/dashboard.json arrives as
            // datacenter:site/dashboard.
            files.forEach((id, json) -> {
                if (json.isJsonObject() && json.getAsJsonObject().has("blocks")
                        && json.getAsJsonObject().get("blocks").isJsonArray()) {
                    pages.put(id, json.getAsJsonObject());
                } else {
                    Intranet.LOGGER.warn("Intranet page {} skipped: needs an object with a \"blocks\" array", id);
                }
            });
            // A reload replaces the whole set. A page removed from the data disappears, and a file
            // now skipped leaves no older copy behind.
            staticPages = Map.copyOf(pages);
            Intranet.LOGGER.info("Intranet: {} static pages", pages.size());
        }
    }
}
