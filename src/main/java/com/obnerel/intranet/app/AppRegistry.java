package com.obnerel.intranet.app;

import com.obnerel.intranet.Intranet;
import com.obnerel.intranet.api.IntranetApp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * All Intranet apps as added by addon mods, in registration order.
 */
public final class AppRegistry {
    /**
     * LinkedHashMap keeps registration order, which apps() returns and which decides the first
     * match in pageScope and messengerOwner.
     */
    private static final Map<ResourceLocation, IntranetApp> APPS = new LinkedHashMap<>();

    private AppRegistry() {}

    /**
     * Registers an app. "Announcing" a page in another addon's namespace is
     * ignored, that page stays under its owner.
     */
    public static synchronized IntranetApp register(IntranetApp app) {
        List<IntranetApp.Section> kept = new ArrayList<>();
        for (IntranetApp.Section s : app.sections()) {
            // Only PAGE sections are tied to the app's namespace; other kinds may target any
            // namespace.
            if (s.kind() == IntranetApp.Kind.PAGE
                    && !s.target().getNamespace().equals(app.id().getNamespace())) {
                Intranet.LOGGER.warn("Intranet app {}: page section {} ({}) left out - pages must be in namespace {}",
                        app.id(), s.id(), s.target(), app.id().getNamespace());
                continue;
            }
            kept.add(s);
        }
        if (kept.isEmpty()) {
            Intranet.LOGGER.warn("Intranet app {} not registered: no section left", app.id());
            // Returns null instead of throwing, so callers must handle a null app.
            return null;
        }
        if (kept.size() != app.sections().size()) {
            // Rebuilt only when something was dropped; an untouched app is returned as the same
            // instance.
            app = new IntranetApp(app.id(), app.name(), app.icon(), app.look(), kept, app.style());
        }
        // Checked after filtering, so an app that loses all its sections returns null even if its
        // id is taken.
        if (APPS.containsKey(app.id())) {
            throw new IllegalStateException("Intranet app " + app.id() + " registered twice");
        }
        ResourceLocation m = app.messenger();
        // A messenger can belong to only one app; a second registration claiming it throws.
        if (m != null && messengerOwner(m) != null) {
            throw new IllegalStateException("messenger " + m + " already belongs to an app");
        }
        APPS.put(app.id(), app);
        return app;
    }

    public static synchronized List<IntranetApp> apps() {
        return List.copyOf(APPS.values());
    }

    /** The app with this scope id, or null. */
    public static synchronized IntranetApp app(String scope) {
        if (scope == null || scope.isEmpty()) return null;
        // tryParse gives null for a malformed id, so a bad scope finds no app instead of throwing.
        ResourceLocation id = ResourceLocation.tryParse(scope);
        return id == null ? null : APPS.get(id);
    }

    /** Which app owns this messenger, or null. */
    public static synchronized String messengerOwner(ResourceLocation provider) {
        for (IntranetApp a : APPS.values()) {
            if (provider.equals(a.messenger())) return a.id().toString();
        }
        return null;
    }

    /**
     * The app scope a page id belongs to ("" when no app announces it).
     * Matches an exact page section or a subtree of it.
     */
    public static synchronized String pageScope(ResourceLocation page) {
        for (IntranetApp a : APPS.values()) {
            for (IntranetApp.Section s : a.sections()) {
                if (s.kind() != IntranetApp.Kind.PAGE) continue;
                if (!s.target().getNamespace().equals(page.getNamespace())) continue;
                // The "/" keeps section "shop" from claiming "shopping", while "shop/cart" still
                // matches.
                if (page.getPath().equals(s.target().getPath())
                        || page.getPath().startsWith(s.target().getPath() + "/")) {
                    return a.id().toString();
                }
            }
        }
        return "";
    }

    /** Whether a messenger belongs to the given scope ("" for messengers no app owns). */
    public static boolean messengerIn(ResourceLocation provider, String scope) {
        String owner = messengerOwner(provider);
        // A messenger with no owner belongs to the "" scope, the same scope pageScope gives
        // unowned pages.
        return owner == null ? scope.isEmpty() : owner.equals(scope);
    }
}
