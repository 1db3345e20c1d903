// Stand-in for NeoForge's net.neoforged.neoforge.server.ServerLifecycleHooks (the running server; the host sets it).
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static @Nullable MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Host: the server that has started, or null once it has stopped. */
    public static void setCurrentServer(@Nullable MinecraftServer server) {
        // NeoForge sets this itself on server start; here only this call does.
        currentServer = server;
    }
}
