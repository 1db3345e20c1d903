/*
 * Answers players' intranet page requests and page actions with page JSON. Each request first
 * passes allowed, which needs a device position and applies a per-player, per-second call count
 * kept in CALLS. The URL is then parsed, resolved to a registered page id within the app scope,
 * and built from a provider or a static page. Automatic tile sections are filled in, and the
 * result goes back as a PagePayload with an optional notice. init registers the search page, and
 * forget drops a player's rate state.
 */
package com.obnerel.intranet.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.obnerel.intranet.Intranet;
import com.obnerel.intranet.api.ActionResult;
import com.obnerel.intranet.api.Page;
import com.obnerel.intranet.api.PageAction;
import com.obnerel.intranet.api.PageProvider;
import com.obnerel.intranet.api.PageRequest;
import com.obnerel.intranet.api.PageText;
import com.obnerel.intranet.app.AppRegistry;
import com.obnerel.intranet.device.Device;
import com.obnerel.intranet.network.PageActionPayload;
import com.obnerel.intranet.network.PagePayload;
import com.obnerel.intranet.network.RequestPagePayload;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server side of the page protocol: resolves intranet URLs, builds page JSON and rate limits requests. */
public final class PageServer {

    /** Server side distance limit for page access. */
    public static final double MAX_DISTANCE = 8.0;
    /** Requests a player may make per second. */
    static final int PER_SECOND = 10;
    /** Entries collected per search to keep cost and size bounded. */
    static final int MAX_SEARCH_ENTRIES = 200;

    /**
     * Id under which init registers searchPage as a provider.
     */
    public static final ResourceLocation SEARCH = ResourceLocation.fromNamespaceAndPath("intranet", "search");
    /**
     * Static page used for unresolvable URLs; notFound replaces its "$url" strings with the raw
     * requested address.
     */
    public static final ResourceLocation NOT_FOUND = ResourceLocation.fromNamespaceAndPath("intranet", "not_found");

    /** {second, count} per player for the rate limit. */
    private static final Map<UUID, long[]> CALLS = new ConcurrentHashMap<>();

    private PageServer() {}

    /**
     * Registers searchPage as the provider for SEARCH in PageRegistry.
     */
    public static void init() {
        PageRegistry.registerPage(SEARCH, PageServer::searchPage);
    }

    /**
     * Drops the player's rate window; without this call CALLS keeps one entry for every player
     * UUID it has seen.
     */
    public static void forget(UUID player) {
        CALLS.remove(player);
    }

    /** The device position, when the protocol request is allowed right now, null otherwise
     *  (no device position for the player, or rate limit reached). */
    public static BlockPos allowed(ServerPlayer player, Device device) {
        // With no device, or no position for this player, the request is refused before the rate
        // counter is touched.
        BlockPos pos = device == null ? null : device.position(player);
        if (pos == null) return null;

        // Seconds are derived from server ticks at 20 per second, so ticks 200 to 219 all fall in
        // second 10.
        long second = player.server.getTickCount() / 20;
        // Each window array holds {second, count} and is created on first use.
        long[] window = CALLS.computeIfAbsent(player.getUUID(), k -> new long[2]);
        // A new second starts the count again from zero.
        if (window[0] != second) {
            window[0] = second;
            window[1] = 0;
        }
        // The count is raised before the comparison, so calls 1 to 10 in a second pass and the
        // 11th gets null. Refused calls still raise the count.
        return ++window[1] <= PER_SECOND ? pos : null;
    }

    // --- requests and actions ---

    public static void request(ServerPlayer player, RequestPagePayload payload) {
        // A refused request is dropped silently; the client gets no packet.
        BlockPos pos = allowed(player, payload.device());
        if (pos == null) return;  // no reply

        // An unparsable URL is echoed back as sent, and build turns the null into the not-found
        // page.
        IntranetUrl url = IntranetUrl.parse(payload.url());
        send(player, payload.request(), url == null ? payload.url() : url.url(),
                build(player, pos, payload.app(), url, payload.url(), Map.of()), null);
    }

    public static void action(ServerPlayer player, PageActionPayload payload) {
        BlockPos pos = allowed(player, payload.device());
        if (pos == null) return;

        IntranetUrl url = IntranetUrl.parse(payload.url());
        // The page must resolve within the payload's app scope, otherwise it counts as missing.
        ResourceLocation id = url == null ? null : resolve(url, payload.app());
        PageAction handler = id == null ? null : PageRegistry.action(id, payload.action());
        // A bad URL, an out-of-scope page and an unknown action all get the same error notice with
        // no page.
        if (handler == null) {
            send(player, payload.request(), payload.url(), null,
                    notice(PageText.translatable("intranet.web.error.action"), "error"));
            return;
        }

        // The client's parameters are merged over the URL's query.
        Map<String, String> query = new LinkedHashMap<>(url.query());
        // Client parameters replace URL query values under the same key, and the LinkedHashMap
        // keeps the URL's order first.
        query.putAll(payload.params());
        ActionResult result;
        try {
            // Map.copyOf rejects null keys or values with a NullPointerException; that happens
            // inside the try and ends as the server error notice.
            result = handler.run(new PageRequest(player, pos, url.url(), id, Map.copyOf(query)));
        } catch (RuntimeException | LinkageError e) {
            // Both RuntimeException and LinkageError from the handler are logged and answered with
            // a server error notice.
            Intranet.LOGGER.error("Intranet action {} on {} failed", payload.action(), id, e);
            send(player, payload.request(), url.url(), null,
                    notice(PageText.translatable("intranet.web.error.server"), "error"));
            return;
        }
        // A null result sends nothing back.
        if (result == null) return;  // the action answered with silence
        // PAGE sends the returned page, or only the notice when the page is null. REDIRECT builds
        // the target URL and drops the notice. RELOAD rebuilds the original URL and keeps the
        // notice. MESSAGE sends only the notice.
        switch (result.kind()) {
            case PAGE -> send(player, payload.request(), url.url(),
                    result.page() == null ? null : expand(result.page().json()),
                    notice(result.notice(), result.noticeKind()));
            case REDIRECT -> {
                // The redirect target is built in the same app scope as the original request.
                IntranetUrl target = IntranetUrl.parse(result.url());
                send(player, payload.request(), target == null ? result.url() : target.url(),
                        build(player, pos, payload.app(), target, result.url(), Map.of()), null);
            }
            case RELOAD -> send(player, payload.request(), url.url(),
                    build(player, pos, payload.app(), url, payload.url(), Map.of()),
                    notice(result.notice(), result.noticeKind()));
            case MESSAGE -> send(player, payload.request(), url.url(), null,
                    notice(result.notice(), result.noticeKind()));
        }
    }

    /**
     * A null text yields a null notice, and a null kind falls back to "info".
     */
    public static JsonObject notice(PageText text, String kind) {
        if (text == null) return null;
        JsonObject o = new JsonObject();
        o.add("text", text.toJson());
        o.addProperty("kind", kind == null ? "info" : kind);
        return o;
    }

    private static void send(ServerPlayer player, int request, String url, JsonObject page, JsonObject notice) {
        // A missing page is sent as an empty string.
        String json = page == null ? "" : page.toString();
        // Pages over 262144 characters are replaced by the too-large error page rather than cut.
        if (json.length() > 262144) {
            Intranet.LOGGER.warn("Intranet page {} too large ({} chars)", url, json.length());
            json = errorPage("intranet.web.error.too_large").toString();
        }
        String n = notice == null ? "" : notice.toString();
        // An oversized notice is dropped whole, since truncated JSON would not parse.
        if (n.length() > PagePayload.MAX_NOTICE) n = "";
        // The URL is clipped to the request limit so the reply payload stays within it.
        if (url.length() > RequestPagePayload.MAX_URL) url = url.substring(0, RequestPagePayload.MAX_URL);
        PacketDistributor.sendToPlayer(player, new PagePayload(request, url, json, n));
    }

    // --- URL resolution and page building ---

    /** Resolves a URL to a registered page: an exact candidate first, then the nearest enclosing
     *  page tree, then a namespace's index tree. Null means not found. */
    public static ResourceLocation resolve(IntranetUrl url) {
        // First pass: the earliest candidate that exists as a registered page wins.
        for (ResourceLocation id : url.candidates()) {
            if (PageRegistry.exists(id)) return id;
        }
        // Second pass, candidate by candidate: the full walk up the path and the index fallback
        // run for one candidate before the next one is tried.
        for (ResourceLocation id : url.candidates()) {
            String path = id.getPath();
            int cut;
            // The condition "> 0" stops the walk at the first segment. For "docs/a/b" it checks
            // "docs/a" and then "docs".
            while ((cut = path.lastIndexOf('/')) > 0) {
                path = path.substring(0, cut);
                ResourceLocation up = ResourceLocation.tryBuild(id.getNamespace(), path);
                if (up != null && PageRegistry.isTree(up)) return up;
            }
            // Fall back to the namespace's index tree, except in the intranet namespace itself.
            if (!id.getPath().equals("index")) {
                ResourceLocation index = ResourceLocation.tryBuild(id.getNamespace(), "index");
                // Only registered page trees count, and the intranet namespace never falls back to
                // its own index.
                if (index != null && PageRegistry.isTree(index) && !id.getNamespace().equals("intranet")) {
                    return index;
                }
            }
        }
        return null;
    }

    /** Like {@link #resolve(IntranetUrl)}, but only when the page belongs to the given app scope
     *  (empty or null for none). */
    static ResourceLocation resolve(IntranetUrl url, String scope) {
        ResourceLocation id = resolve(url);
        // A null scope is compared as "", so an unscoped request only reaches pages whose scope is
        // empty.
        return id != null && AppRegistry.pageScope(id).equals(scope == null ? "" : scope) ? id : null;
    }

    private static JsonObject build(ServerPlayer player, BlockPos pos, String scope,
            IntranetUrl url, String raw, Map<String, String> extra) {
        // A null URL or a page outside the scope both lead to the not-found page showing the raw
        // address.
        ResourceLocation id = url == null ? null : resolve(url, scope);
        if (id == null) return notFound(raw);

        PageProvider provider = PageRegistry.provider(id);
        // Static pages have no provider; a null static page passes through expand unchanged.
        if (provider == null) return expand(PageRegistry.staticPage(id));

        // Query from the URL plus extras, which win on collision.
        Map<String, String> query = new HashMap<>(url.query());
        // Extras replace URL query values under the same key.
        query.putAll(extra);
        try {
            Page page = provider.build(new PageRequest(player, pos, url.url(), id, Map.copyOf(query)));
            // A provider returning null is treated as not found.
            return page == null ? notFound(raw) : expand(page.json());
        } catch (RuntimeException | LinkageError e) {
            // A failing provider yields an error page instead of breaking the request.
            Intranet.LOGGER.error("Intranet page {} failed", id, e);
            return errorPage("intranet.web.error.server");
        }
    }

    /** The built-in dead end for everything that cannot be mapped to content. */
    private static JsonObject notFound(String raw) {
        // If no not_found page is registered, a built-in error page with the not-found key stands
        // in.
        JsonObject page = PageRegistry.staticPage(NOT_FOUND);
        if (page == null) return errorPage("intranet.web.error.not_found");
        replaceUrl(page, raw);
        return page;
    }

    /** Replaces every "$url" string in the page with the requested address. */
    private static void replaceUrl(JsonElement el, String url) {
        // The walk recurses through every object and array, replacing values in place.
        if (el.isJsonObject()) {
            for (var e : el.getAsJsonObject().entrySet()) {
                // Only values that are exactly "$url" are replaced; longer strings containing it
                // are left as they are.
                if (isUrlToken(e.getValue())) e.setValue(new JsonPrimitive(url));
                else replaceUrl(e.getValue(), url);
            }
        } else if (el.isJsonArray()) {
            JsonArray arr = el.getAsJsonArray();
            for (int i = 0; i < arr.size(); i++) {
                if (isUrlToken(arr.get(i))) arr.set(i, new JsonPrimitive(url));
                else replaceUrl(arr.get(i), url);
            }
        }
    }

    private static boolean isUrlToken(JsonElement e) {
        // Checks isString first so that numbers and booleans are never compared as text.
        return e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().equals("$url");
    }

    private static JsonObject errorPage(String key) {
        // The title key is used for both the page title and the heading, and the given key becomes
        // the body text.
        return Page.builder(PageText.translatable("intranet.web.error.title"))
                .heading(PageText.translatable("intranet.web.error.title"))
                .text(PageText.translatable(key))
                .build().json();
    }

    /** Fills automatic tile sections of a page. Nested containers (columns, panels) are walked too. */
    static JsonObject expand(JsonObject page) {
        // The page is changed in place and the same object is returned; anything without a blocks
        // array comes back untouched.
        if (page == null || !page.has("blocks") || !page.get("blocks").isJsonArray()) return page;
        expandBlocks(page.getAsJsonArray("blocks"));
        return page;
    }

    private static void expandBlocks(JsonArray blocks) {
        for (JsonElement el : blocks) {
            if (!el.isJsonObject()) continue;
            JsonObject b = el.getAsJsonObject();
            String type = b.has("type") ? b.get("type").getAsString() : "";
            // An auto tiles block has any existing "tiles" array overwritten with the generated
            // one.
            if (type.equals("tiles") && b.has("auto") && b.get("auto").getAsBoolean()) {
                b.add("tiles", autoTiles());
            } else if (type.equals("columns") && b.has("columns") && b.get("columns").isJsonArray()) {
                // Each column is itself a block array; entries that are not arrays are skipped.
                for (JsonElement col : b.getAsJsonArray("columns")) {
                    if (col.isJsonArray()) expandBlocks(col.getAsJsonArray());
                }
            } else if (type.equals("panel") && b.has("blocks") && b.get("blocks").isJsonArray()) {
                expandBlocks(b.getAsJsonArray("blocks"));
            }
        }
    }

    /** The automatic tile section: the tile of every static page in id order, then the registered tiles. */
    private static JsonArray autoTiles() {
        JsonArray tiles = new JsonArray();
        // Only static pages whose "tile" is an object take part, sorted by page id.
        PageRegistry.staticPages().entrySet().stream()
                .filter(e -> e.getValue().has("tile") && e.getValue().get("tile").isJsonObject())
                .sorted(Map.Entry.comparingByKey())
                .forEach(e -> {
                    // The tile is copied so that adding title and url does not change the
                    // registered static page.
                    JsonObject tile = e.getValue().getAsJsonObject("tile").deepCopy();
                    if (!tile.has("title")) {
                        // Fall back to the page title, then to the id.
                        tile.add("title", e.getValue().has("title")
                                ? e.getValue().get("title").deepCopy() : new JsonPrimitive(e.getKey().toString()));
                    }
                    // The url always points at the page itself, overriding any url set in the
                    // tile.
                    tile.addProperty("url", IntranetUrl.of(e.getKey()));
                    tiles.add(tile);
                });
        // Registered tiles follow the static page tiles, in the order the registry returns them.
        for (Page.Tile t : PageRegistry.tiles()) tiles.add(Page.tileJson(t));
        return tiles;
    }

    // --- search ---

    /** The built-in search page: lists searchable static pages and registered search entries,
     *  and passes the query parameter on in the results block. */
    private static Page searchPage(PageRequest request) {
        // The query is not used to filter here; it only travels in the results block and the
        // builder's search call.
        String q = request.param("q", "");
        JsonArray entries = new JsonArray();

        PageRegistry.staticPages().entrySet().stream()
                // Pages may opt out of search.
                .filter(e -> !e.getValue().has("searchable") || e.getValue().get("searchable").getAsBoolean())
                .sorted(Map.Entry.comparingByKey())
                .forEach(e -> {
                    // The return only skips this entry; the stream still visits the remaining
                    // pages without adding them.
                    if (entries.size() >= MAX_SEARCH_ENTRIES) return;
                    JsonObject entry = new JsonObject();
                    entry.addProperty("url", IntranetUrl.of(e.getKey()));
                    entry.add("title", e.getValue().has("title") ? e.getValue().get("title").deepCopy()
                            : new JsonPrimitive(e.getKey().toString()));
                    JsonArray texts = new JsonArray();
                    collectTexts(e.getValue().getAsJsonArray("blocks"), texts);
                    entry.add("text", texts);
                    entries.add(entry);
                });

        // Registered search entries only fill the slots left after static pages, up to
        // MAX_SEARCH_ENTRIES in total.
        for (PageRegistry.SearchEntry s : PageRegistry.searchEntries()) {
            if (entries.size() >= MAX_SEARCH_ENTRIES) break;
            JsonObject o = new JsonObject();
            o.addProperty("url", s.url());
            o.add("title", s.title().toJson());
            JsonArray texts = new JsonArray();
            // An entry without text gets an empty text array.
            if (s.text() != null) texts.add(s.text().toJson());
            o.add("text", texts);
            entries.add(o);
        }

        JsonObject results = new JsonObject();
        results.addProperty("type", "results");
        results.addProperty("query", q);
        results.add("entries", entries);

        return Page.builder(PageText.translatable("intranet.web.search.title"))
                .icon(ResourceLocation.fromNamespaceAndPath("intranet", "textures/gui/icons/search.png"))
                .search(q)
                .raw(results)
                .build();
    }

    /** Collects up to 24 text components from a page's blocks, nested ones included, for the search index. */
    private static void collectTexts(JsonArray blocks, JsonArray out) {
        for (JsonElement el : blocks) {
            // The limit of 24 is checked before every block, and nested calls share the same
            // output array. The total therefore never exceeds 24: a block's own text is added
            // before its nested blocks are read.
            if (out.size() >= 24) return;
            if (!el.isJsonObject()) continue;
            JsonObject b = el.getAsJsonObject();
            if (b.has("text")) out.add(b.get("text").deepCopy());
            // Column arrays are searched after the block's own text.
            if (b.has("columns") && b.get("columns").isJsonArray()) {
                for (JsonElement col : b.getAsJsonArray("columns")) {
                    if (col.isJsonArray()) collectTexts(col.getAsJsonArray(), out);
                }
            }
            // Nested blocks, such as those in panels, are searched last.
            if (b.has("blocks") && b.get("blocks").isJsonArray()) {
                collectTexts(b.getAsJsonArray("blocks"), out);
            }
        }
    }
}
