package com.obnerel.intranet.api;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side handler named by a messenger's message buttons.
 */
@FunctionalInterface
public interface MessengerAction {
    /**
     * Runs the action on a contact of the player's. Only the result's notice and notice kind are
     * used (say, {@link ActionResult#message}); null shows no notice. The client gets the fresh
     * state either way.
     */
    ActionResult run(ServerPlayer player, String contact, Map<String, String> params);
}
