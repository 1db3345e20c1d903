/*
 * Stands in for the client's page browser on a test Host. load and buy send RequestPagePayload and
 * PageActionPayload with rising request ids, in the empty scope, and return the single PagePayload
 * found among the sent packets. The static helpers pick block types, blocks and item fields out of
 * the page JSON. The title and notice helpers pass text through WebPage.text so tests compare what
 * a player would read.
 */
package com.obnerel.intranet.shops;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnerel.intranet.client.web.WebPage;
import com.obnerel.intranet.example.Host;
import com.obnerel.intranet.network.PageActionPayload;
import com.obnerel.intranet.network.PagePayload;
import com.obnerel.intranet.network.RequestPagePayload;
import com.obnerel.intranet.web.Wire;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The browser's side of the page protocol: payloads go to the server, answers come from what it sent. */
final class Browser {
    private final Host host;
    /**
     * Increased before every send, so each request carries a new id starting at 1.
     */
    private int request;

    Browser(Host host) {
        this.host = host;
    }

    PagePayload load(String url) {
        return send(new RequestPagePayload(++request, Wire.COMPUTER, "", url));
    }

    /** The buy action with {@code id} and, unless null, {@code qty}. */
    PagePayload buy(String url, String id, String qty) {
        // A mutable copy, because Map.of cannot take the optional "qty" afterwards.
        Map<String, String> params = new HashMap<>(Map.of("id", id));
        if (qty != null) params.put("qty", qty);
        return send(new PageActionPayload(++request, Wire.COMPUTER, "", url, "buy", params));
    }

    /** The urls of the start page's tiles. */
    List<String> tiles() {
        // The first "tiles" block of the start page; this fails if the start page has none.
        return urls(blocks(page(load("intranet://start")), "tiles").get(0).getAsJsonArray("tiles"));
    }

    /** The urls of the search page's entries. */
    List<String> searchEntries() {
        return urls(blocks(page(load("intranet://search")), "results").get(0).getAsJsonArray("entries"));
    }

    private static List<String> urls(JsonArray list) {
        List<String> out = new ArrayList<>();
        list.forEach(e -> out.add(e.getAsJsonObject().get("url").getAsString()));
        return out;
    }

    /** The page answer, sent in a fresh rate-limit window (the rate limit is not under test here). */
    private PagePayload send(CustomPacketPayload payload) {
        // Wire.one picks the single PagePayload out of all packets the request caused.
        return Wire.one(Wire.send(host, payload), PagePayload.class);
    }

    static JsonObject page(PagePayload p) {
        return Wire.json(p.page());
    }

    /** The page's title as the client shows it. */
    static String title(PagePayload p) {
        return WebPage.text(page(p).get("title"));
    }

    /** "kind: text" of the notice as the client shows it, "" without one. */
    static String notice(PagePayload p) {
        // An empty notice string means no notice; anything else is parsed as a JSON object with
        // "kind" and "text".
        if (p.notice().isEmpty()) return "";
        JsonObject n = JsonParser.parseString(p.notice()).getAsJsonObject();
        return n.get("kind").getAsString() + ": " + WebPage.text(n.get("text"));
    }

    static List<String> types(JsonObject page) {
        List<String> out = new ArrayList<>();
        // The block types in page order, for comparing a whole page layout at once.
        page.getAsJsonArray("blocks").forEach(b -> out.add(b.getAsJsonObject().get("type").getAsString()));
        return out;
    }

    /**
     * Keeps page order and gives an empty list when no block has the type.
     */
    static List<JsonObject> blocks(JsonObject page, String type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement b : page.getAsJsonArray("blocks")) {
            if (b.getAsJsonObject().get("type").getAsString().equals(type)) out.add(b.getAsJsonObject());
        }
        return out;
    }

    /** One field of each item of a block ("url" of cards and chips, "item.id" of products). */
    static List<String> field(JsonObject block, String path) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : block.getAsJsonArray("items")) {
            // Walks one dotted key at a time, so "item.id" reads item, then id. A missing last key
            // gives null, and a boolean such as "active" comes back as "true".
            for (String key : path.split("\\.")) e = e.getAsJsonObject().get(key);
            out.add(e == null ? null : e.getAsString());
        }
        return out;
    }
}
