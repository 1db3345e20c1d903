package com.obnerel.intranet.client.web;

import com.google.gson.JsonArray;
import com.obnerel.intranet.network.RequestPagePayload;
import com.obnerel.intranet.web.IntranetUrl;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;

/** Builds search URLs, tagging a query with translation keys whose text matches it. */
final class KeySearch {
    /** At most this many key groups are considered per search. */
    static final int MAX_PREFIXES = 4;
    /**
     * This is the same limit PageClient.cut applies, so tags appended here are never truncated.
     */
    private static final int MAX_URL = RequestPagePayload.MAX_URL;
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    /** Shortest trimmed query that gets key tags. */
    static final int MIN_QUERY = 2;

    private KeySearch() {
    }

    /**
     * Expands a typed query into a search URL.
     *
     * For each key group, the translation keys under its {@code prefix} whose
     * text contains the query are appended, prefix stripped, to the group's
     * own {@code param}, as long as the URL stays within its length bound.
     */
    static String url(String searchUrl, String query, JsonArray keys) {
        String q = query.trim();
        // Use the canonical form of the search URL when there is one.
        String base = IntranetUrl.canonical(searchUrl);
        // URLEncoder uses form encoding, so spaces become "+".
        String url = (base != null ? base : searchUrl) + URLEncoder.encode(q, StandardCharsets.UTF_8);
        // Key tags only for a long enough query with room left in the URL.
        if (keys == null || keys.isEmpty() || q.length() < MIN_QUERY || url.length() >= MAX_URL) {
            return url;
        }
        Map<String, String> lang;
        try {
            lang = Language.getInstance().getLanguageData();
        } catch (RuntimeException e) {
            // Without language data a plain search still works.
            return url;
        }
        String needle = fold(q);
        int n = 0;
        StringBuilder out = new StringBuilder(url);
        for (var el : keys) {
            // Only the first MAX_PREFIXES entries count.
            if (n++ >= MAX_PREFIXES || !el.isJsonObject()) {
                continue;
            }
            var k = el.getAsJsonObject();
            String prefix = WebPage.str(k, "prefix", "");
            String param = WebPage.str(k, "param", "");
            if (prefix.isEmpty() || param.isEmpty()) {
                continue;
            }
            List<String> resources = find(lang, prefix, needle);
            if (resources.isEmpty()) {
                continue;
            }
            // Build each group aside and append only the keys that fit the
            // length bound.
            StringBuilder part = new StringBuilder();
            // The first group adds "?" when the base URL has no query yet.
            part.append(out.indexOf("?") < 0 ? '?' : '&')
                    .append(URLEncoder.encode(param, StandardCharsets.UTF_8)).append('=');
            int start = part.length();
            for (String resource : resources) {
                String enc = URLEncoder.encode(resource, StandardCharsets.UTF_8);
                // A comma goes before every key except the first.
                int extra = (part.length() > start ? 1 : 0) + enc.length();
                // The loop stops at the first key that doesn't fit, so lower-ranked keys after it
                // are not tried even if shorter.
                if (out.length() + part.length() + extra > MAX_URL) {
                    break;
                }
                if (part.length() > start) {
                    part.append(',');
                }
                part.append(enc);
            }
            // A group with no fitting key adds nothing, not even "param=".
            if (part.length() > start) {
                out.append(part);
            }
        }
        return out.toString();
    }

    /**
     * Keys under {@code prefix} whose folded translation contains the needle,
     * with the prefix stripped, best matches first and at most 32 of them.
     */
    static List<String> find(Map<String, String> lang, String prefix, String needle) {
        record Hit(String key, int rank, int length) {
        }
        List<Hit> hits = new ArrayList<>();
        for (var e : lang.entrySet()) {
            String key = e.getKey();
            // A key equal to the prefix would be empty once stripped.
            if (!key.startsWith(prefix) || key.length() == prefix.length()) {
                continue;
            }
            // A comma would break the comma-separated list.
            if (key.indexOf(',') >= 0) {
                continue;
            }
            String text = fold(e.getValue());
            int at = text.indexOf(needle);
            if (at < 0) {
                continue;
            }
            // Exact match first, then a match at the start, then at a word
            // boundary, then one buried mid-word.
            int rank = text.equals(needle) ? 0
                    : at == 0 ? 1
                    : Character.isLetterOrDigit(text.charAt(at - 1)) ? 3 : 2;
            hits.add(new Hit(key.substring(prefix.length()), rank, text.length()));
        }
        // Ties go to the shorter text and then the key, so the order never depends on map
        // iteration.
        hits.sort(Comparator.comparingInt(Hit::rank)
                .thenComparingInt(Hit::length)
                .thenComparing(Hit::key));
        List<String> out = new ArrayList<>();
        for (Hit h : hits) {
            if (out.size() >= 32) {
                break;
            }
            out.add(h.key());
        }
        return out;
    }

    /**
     * NFD with the marks stripped — unlike compatibility folding, this leaves
     * "½" and "™" alone, so a fraction in a name doesn't collapse into a stray
     * digit.
     */
    static String fold(String s) {
        // The root locale keeps lowercasing independent of the user's locale. For example, "Café"
        // becomes "cafe".
        return MARKS.matcher(Normalizer.normalize(s, Normalizer.Form.NFD))
                .replaceAll("").toLowerCase(Locale.ROOT);
    }
}
