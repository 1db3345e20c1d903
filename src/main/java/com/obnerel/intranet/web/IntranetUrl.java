package com.obnerel.intranet.web;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * A parsed {@code intranet://} address: {@code intranet://<path>?<query>}.
 *
 * <p>The path names a page the way the {@link PageRegistry} knows it: a plain key
 * ({@code start}, {@code voidbank}) or a namespace followed by a path
 * ({@code datacenter/site/dashboard}).
 *
 * <p>The query carries the page's variables, percent-decoded, in the order the
 * address gives them.
 */
public record IntranetUrl(String url, String path, Map<String, String> query) {

    public static final String SCHEME = "intranet://";

    /** The address every history starts from. */
    public static final String START = SCHEME + "start";

    /** Parses an address; null if it is not one. */
    public static IntranetUrl parse(String raw) {
        if (raw == null) {
            return null;
        }
        // Every spelling canonical accepts, https and known domains included,
        // comes out in the intranet form first.
        String s = canonical(raw);
        if (s == null) {
            return null;
        }
        s = s.substring(SCHEME.length());
        String q = "";

        int qi = s.indexOf('?');
        if (qi >= 0) {
            q = s.substring(qi + 1);
            s = s.substring(0, qi);
        }

        // Only the path is lower-cased; query keys and values keep their case.
        String path = s.toLowerCase(Locale.ROOT);
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.isEmpty()) {
            path = "start";
        }

        Map<String, String> query = new LinkedHashMap<>();
        for (String part : q.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            // A repeated key keeps its first position but takes the last value: "?a=1&b=2&a=3"
            // gives {a=3, b=2}.
            query.put(decode(k), decode(v));
        }
        return new IntranetUrl(SCHEME + path + (q.isEmpty() ? "" : "?" + q), path, query);
    }

    /**
     * "+" becomes a space, matching the URLEncoder output of fromTyped. A malformed escape such as
     * "%zz" leaves the part as written.
     */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** The page ids this path could mean, most specific first. */
    public List<ResourceLocation> candidates() {
        // "datacenter/site/dashboard" gives datacenter:site/dashboard, then
        // intranet:datacenter/site/dashboard. "start" gives start:index, then intranet:start.
        // Paths that make no valid id are left out, so the list may be empty.
        List<ResourceLocation> out = new ArrayList<>();
        int slash = path.indexOf('/');
        ResourceLocation first = slash < 0
                ? ResourceLocation.tryBuild(path, "index")
                : ResourceLocation.tryBuild(path.substring(0, slash), path.substring(slash + 1));
        if (first != null) {
            out.add(first);
        }
        ResourceLocation own = ResourceLocation.tryBuild("intranet", path);
        if (own != null && !own.equals(first)) {
            out.add(own);
        }
        return out;
    }

    /** The address a page id is reached under. */
    public static String of(ResourceLocation id) {
        if (id.getNamespace().equals("intranet")) {
            return SCHEME + id.getPath();
        }
        return SCHEME + id.getNamespace()
                + (id.getPath().equals("index") ? "" : "/" + id.getPath());
    }

    /** The browser's own pages, shown under the home domain. */
    private static final Set<String> OWN = Set.of("start", "search", "about", "not_found");

    /**
     * Turns an entered address into the canonical {@code intranet://} form, or
     * null when it names no address of this browser.
     *
     * <p>{@code intranet://}, {@code https://} and {@code http://} are accepted; a
     * host registered as a domain is replaced by its namespace. Without a scheme,
     * only a registered domain makes an address.
     */
    public static String canonical(String raw) {
        if (raw == null) {
            return null;
        }
        String s = raw.trim();
        String lower = s.toLowerCase(Locale.ROOT);
        boolean scheme = true;
        boolean web = false;
        if (lower.startsWith(SCHEME)) {
            // The prefix is tested on the lower-cased copy but cut from s, so the rest keeps its
            // case.
            s = s.substring(SCHEME.length());
        } else if (lower.startsWith("https://")) {
            s = s.substring("https://".length());
            web = true;
        } else if (lower.startsWith("http://")) {
            s = s.substring("http://".length());
            web = true;
        } else if (hasOtherScheme(lower)) {
            return null;
        } else {
            // No scheme at all: only a registered domain makes this an address.
            scheme = false;
        }

        int end = s.length();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '/' || ch == '?') {
                end = i;
                break;
            }
        }
        String host = s.substring(0, end);
        String after = s.substring(end);
        String ns = host.indexOf('.') < 0 ? null : Domains.namespace(host);
        if (ns == null) {
            // No registered domain: with a scheme the address stays as written,
            // web spellings with the host normalized; without one it is none.
            if (!scheme) {
                return null;
            }
            return SCHEME + (web ? Domains.normalize(host) + after : s);
        }
        String path = after;
        String query = "";
        int qi = path.indexOf('?');
        if (qi >= 0) {
            query = path.substring(qi);
            path = path.substring(0, qi);
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String target;
        if (ns.equals("intranet")) {
            target = path.isEmpty() ? "start" : path;
        } else {
            target = path.isEmpty() ? ns : ns + "/" + path;
        }
        return SCHEME + target + query;
    }

    /** Some scheme other than ours and the two web spellings: not an address of here. */
    private static boolean hasOtherScheme(String lower) {
        int i = lower.indexOf("://");
        if (i < 0) {
            return false;
        }
        // The "://" counts only when no slash or question mark comes before it.
        int slash = lower.indexOf('/');
        int q = lower.indexOf('?');
        return slash >= i && (q < 0 || q > i);
    }

    /**
     * The spelling an address wears inside the browser: its domain where it has
     * one, the intranet form where it has none.
     */
    public static String display(String url) {
        if (url == null || !url.toLowerCase(Locale.ROOT).startsWith(SCHEME)) {
            return url;
        }
        String s = url.substring(SCHEME.length());
        String query = "";
        int qi = s.indexOf('?');
        if (qi >= 0) {
            query = s.substring(qi);
            s = s.substring(0, qi);
        }
        String path = s;
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.isEmpty() || OWN.contains(lower)) {
            String home = Domains.domain("intranet");
            if (home == null) {
                return url;
            }
            return home + (lower.isEmpty() || lower.equals("start") ? "" : "/" + path) + query;
        }
        int slash = path.indexOf('/');
        String first = (slash < 0 ? path : path.substring(0, slash)).toLowerCase(Locale.ROOT);
        // Paths under the intranet namespace stay in the intranet form rather than being shown
        // under a domain.
        String domain = first.equals("intranet") ? null : Domains.domain(first);
        if (domain == null) {
            return url;
        }
        return domain + (slash < 0 ? "" : path.substring(slash)) + query;
    }

    /**
     * Turns what was typed into an address: anything {@link #canonical} accepts
     * becomes its address, a foreign scheme is kept as typed, anything shaped
     * like a page path goes in as written; everything else is searched.
     */
    public static String fromTyped(String typed) {
        // typed must not be null.
        String t = typed.trim();
        if (t.isEmpty()) {
            return START;
        }
        String c = canonical(t);
        if (c != null) {
            return c;
        }
        // A foreign scheme is kept as typed rather than searched.
        if (hasOtherScheme(t.toLowerCase(Locale.ROOT))) {
            return t;
        }
        // Only the part before the query decides whether this is a path.
        String lower = t.toLowerCase(Locale.ROOT);
        String path = lower.contains("?") ? lower.substring(0, lower.indexOf('?')) : lower;
        if (path.matches("[a-z0-9_.\\-]+(/[a-z0-9_.\\-/]*)?")) {
            return SCHEME + t;
        }
        return SCHEME + "search?q=" + URLEncoder.encode(t, StandardCharsets.UTF_8);
    }
}
