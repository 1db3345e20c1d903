/*
 * Gives addons one static entry point for pages, page trees, actions, tiles and search entries.
 * Each method forwards its arguments to PageRegistry as they are, and the overloads without a
 * condition pass one that always holds, so both forms end up stored the same way.
 */
package com.obnerel.intranet.api;

import com.obnerel.intranet.web.PageRegistry;

import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceLocation;

/**
 * What addons call to put pages into the net, usually during mod setup. Each member hands on to
 * the page registry.
 */
public final class IntranetApi {

    /**
     * Never instantiated; every member is static.
     */
    private IntranetApi() {}

    /** Registers the provider of the {@code id} page; a second one under the same id replaces it. */
    public static void registerPage(ResourceLocation id, PageProvider provider) {
        PageRegistry.registerPage(id, provider);
    }

    /** Registers the provider of the {@code id} page and of every path beneath it. */
    public static void registerPageTree(ResourceLocation id, PageProvider provider) {
        PageRegistry.registerPageTree(id, provider);
    }

    /** Registers the handler of the {@code action} action of the {@code page} page. */
    public static void registerAction(ResourceLocation page, String action, PageAction handler) {
        PageRegistry.registerAction(page, action, handler);
    }

    /** Adds a tile to the automatic tile sections, shown while {@code shown} holds (asked on every build). */
    public static void registerTile(Page.Tile tile, BooleanSupplier shown) {
        PageRegistry.registerTile(tile, shown);
    }

    /** Adds a tile to the automatic tile sections, always shown. */
    public static void registerTile(Page.Tile tile) {
        // A condition that always holds lets the registry treat every tile the same way, asking
        // each one on every build.
        PageRegistry.registerTile(tile, () -> true);
    }

    /** Adds an entry to the search page, offered while {@code shown} holds. */
    public static void registerSearchEntry(String url, PageText title, PageText text, BooleanSupplier shown) {
        PageRegistry.registerSearchEntry(url, title, text, shown);
    }

    /** Adds an entry to the search page, always offered. */
    public static void registerSearchEntry(String url, PageText title, PageText text) {
        // Same as the four-argument form, with a condition that always holds.
        PageRegistry.registerSearchEntry(url, title, text, () -> true);
    }
}
