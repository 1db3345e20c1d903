/*
 * Keeps messenger providers and their action handlers in two static maps, filled by the public
 * register methods and read through package-private lookups. Providers keep registration order for
 * the snapshot; unknown ids look up as null.
 */
package com.obnerel.intranet.messenger;

import com.obnerel.intranet.api.MessengerAction;
import com.obnerel.intranet.api.MessengerProvider;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * All registered messengers and their actions. Providers keep their
 * registration order.
 */
public final class MessengerRegistry {

    /**
     * The synchronized wrapper locks single puts and gets, but iterating needs its monitor, hence
     * the lock in providers().
     */
    private static final Map<ResourceLocation, MessengerProvider> PROVIDERS = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Map<ResourceLocation, Map<String, MessengerAction>> ACTIONS = new ConcurrentHashMap<>();

    private MessengerRegistry() {
    }

    /** Re-registration under the same id replaces. */
    public static void register(ResourceLocation id, MessengerProvider provider) {
        PROVIDERS.put(Objects.requireNonNull(id, "id"), Objects.requireNonNull(provider, "provider"));
    }

    /**
     * Registers the handler for an action of a messenger; the action id
     * must have 1 to 64 characters.
     */
    public static void registerAction(ResourceLocation messenger, String action, MessengerAction handler) {
        Objects.requireNonNull(messenger, "messenger");
        // A 65-character id throws here before anything is stored.
        if (action == null || action.isEmpty() || action.length() > 64) {
            throw new IllegalArgumentException("action must have 1..64 characters: " + action);
        }
        // The inner map is created once per messenger; registering the same action again replaces
        // its handler.
        ACTIONS.computeIfAbsent(messenger, k -> new ConcurrentHashMap<>())
                .put(action, Objects.requireNonNull(handler, "handler"));
    }

    /** Snapshot in registration order. */
    static Map<ResourceLocation, MessengerProvider> providers() {
        // Copying under the wrapper's lock keeps a concurrent register from breaking the copy, and
        // later registrations do not change it.
        synchronized (PROVIDERS) {
            return new LinkedHashMap<>(PROVIDERS);
        }
    }

    static MessengerProvider provider(ResourceLocation id) {
        return PROVIDERS.get(id);
    }

    static MessengerAction action(ResourceLocation messenger, String action) {
        var m = ACTIONS.get(messenger);
        // Null both for an unknown messenger and for an unknown action.
        return m == null ? null : m.get(action);
    }
}
