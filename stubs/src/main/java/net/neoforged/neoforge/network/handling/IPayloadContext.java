// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext (the receiving side of a payload).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

/**
 * Has only two of NeoForge's members, with no reply, disconnect or connection access here.
 */
public interface IPayloadContext {
    /** Runs the work on the receiving side's main thread; the stand-in host is that thread already. */
    CompletableFuture<Void> enqueueWork(Runnable work);

    /** On the server the sender, on the client the client's own player. */
    Player player();
}
