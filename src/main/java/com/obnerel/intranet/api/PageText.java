package com.obnerel.intranet.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Localization-aware text for Intranet pages. Wraps a Component's translatable
 * parts instead of resolving them, so the client resolves them with its own
 * language pack.
 */
public final class PageText {
    /**
     * Never exposed or shared: every factory builds fresh JSON or deep-copies it, and toJson hands
     * out a copy, so a PageText cannot change after creation.
     */
    private final JsonElement json;

    private PageText(JsonElement json) {
        this.json = json;
    }

    /** Plain text, already user-visible. */
    public static PageText literal(String text) {
        return new PageText(new JsonPrimitive(text == null ? "" : text));
    }

    /** A translatable key, resolved on the client, e.g. translatable("intranet.app.chat.title"). */
    public static PageText translatable(String key, Object... args) {
        JsonObject o = new JsonObject();
        o.addProperty("translate", key);
        if (args.length > 0) {
            JsonArray with = new JsonArray();
            for (Object a : args) {
                // Nested PageText args keep their structure; anything else becomes String.valueOf,
                // so numbers lose their type and null becomes "null".
                with.add(a instanceof PageText p ? p.json.deepCopy() : new JsonPrimitive(String.valueOf(a)));
            }
            o.add("with", with);
        }
        return new PageText(o);
    }

    /** Fallback shown client-side when the key is missing from the language pack. */
    public PageText fallback(String fallback) {
        // Only a translate object has a key that can be missing; literals and concatenations come
        // back unchanged.
        if (!json.isJsonObject()) return this;
        JsonObject o = json.getAsJsonObject().deepCopy();
        o.addProperty("fallback", fallback);
        return new PageText(o);
    }

    /** Joins parts into one text (e.g. "state: <value>"). */
    public static PageText concat(PageText... parts) {
        JsonArray arr = new JsonArray();
        for (PageText p : parts) arr.add(p.json.deepCopy());
        return new PageText(arr);
    }

    /**
     * Wraps a Component, keeping translatable args translatable and appended
     * siblings. Other non-text parts (colors, insertion) are not faithfully
     * reproduced.
     */
    public static PageText of(Component c) {
        PageText self;
        if (c.getContents() instanceof TranslatableContents t) {
            Object[] args = new Object[t.getArgs().length];
            for (int i = 0; i < args.length; i++) {
                Object a = t.getArgs()[i];
                // Component args are converted recursively so their translatable parts stay
                // translatable on the client.
                args[i] = a instanceof Component ac ? of(ac) : String.valueOf(a);
            }
            self = translatable(t.getKey(), args);
            if (t.getFallback() != null) self = self.fallback(t.getFallback());
        } else if (c.getContents() instanceof PlainTextContents p) {
            self = literal(p.text());
        } else {
            // Other contents are resolved here, on the server, into one string that already
            // includes the siblings. Returning early keeps them from being appended a second time.
            return literal(c.getString());
        }
        if (c.getSiblings().isEmpty()) return self;
        // One slot for this part plus one per sibling: a key with two siblings becomes [self, s1,
        // s2].
        PageText[] parts = new PageText[c.getSiblings().size() + 1];
        parts[0] = self;
        for (int i = 0; i < c.getSiblings().size(); i++) parts[i + 1] = of(c.getSiblings().get(i));
        return concat(parts);
    }

    /** Wraps a copy of JSON text; null becomes an empty literal. */
    public static PageText fromJson(JsonElement json) {
        return new PageText(json == null ? new JsonPrimitive("") : json.deepCopy());
    }

    public JsonElement toJson() {
        return json.deepCopy();
    }
}
