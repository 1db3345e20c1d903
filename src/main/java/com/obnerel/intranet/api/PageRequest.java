package com.obnerel.intranet.api;

import com.obnerel.intranet.web.IntranetUrl;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * What addons receive: who asked for which page, from which computer, with
 * the full url and its query parameters.
 */
public record PageRequest(ServerPlayer player, BlockPos computer, String url,
                          ResourceLocation page, Map<String, String> query) {
    /** A query parameter with a fallback when it is absent. */
    public String param(String key, String fallback) {
        String v = query.get(key);
        return v == null ? fallback : v;
    }

    /**
     * Path segments below this page. For "intranet://app-store/details/<pkg>"
     * on the page app-store, this is ["details", "<pkg>"]. Empty when the url
     * has nothing below the page.
     */
    public List<String> rest() {
        // strip the page's own prefix: just the path for the "intranet"
        // namespace, otherwise the namespace followed by the path ("index"
        // maps to the bare namespace)
        String base = page.getNamespace().equals("intranet")
                ? page.getPath()
                : page.getNamespace() + (page.getPath().equals("index") ? "" : "/" + page.getPath());
        String path = url.startsWith(IntranetUrl.SCHEME) ? url.substring(IntranetUrl.SCHEME.length()) : url;
        // Cutting the query first keeps "?a=b" out of the last path segment.
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        // Requiring "base/" means the page url itself yields an empty list, and a longer name such
        // as "app-storex" never matches the page "app-store".
        if (!path.startsWith(base + "/")) return List.of();
        // String.split drops trailing empty strings, so "details/x/" gives ["details", "x"].
        return List.of(path.substring(base.length() + 1).split("/"));
    }
}
