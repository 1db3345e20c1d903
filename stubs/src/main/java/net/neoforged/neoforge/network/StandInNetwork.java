// Stand-in plumbing behind NeoForge's network API (no NeoForge counterpart): records and delivers payloads.
package net.neoforged.neoforge.network;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Every payload sent is added to {@link #SENT} and passed to the listeners, then, when a handler is
 * registered for it, encoded with its codec, decoded, and handled by the other side (a client's enqueued
 * work waits for its next Minecraft.runTasks()):
 * on the client by {@code Minecraft.getInstance().player} when that is the addressed player, on the
 * server by the current server's player with the client player's UUID. Without a receiver the
 * payload is only recorded.
 */
public final class StandInNetwork {
    /**
     * A payload sent: to a client ({@code target} is the addressed ServerPlayer) or to the server
     * ({@code target} is the sending client player, null when there is none).
     */
    public record Sent(boolean toClient, Player target, CustomPacketPayload payload) {
    }

    public static final List<Sent> SENT = new CopyOnWriteArrayList<>();
    private static final List<Consumer<Sent>> LISTENERS = new CopyOnWriteArrayList<>();
    private static final Map<ResourceLocation, Route<?>> TO_CLIENT = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Route<?>> TO_SERVER = new ConcurrentHashMap<>();

    private StandInNetwork() {
    }

    /** Host: called with each payload sent, after it is recorded and before it is delivered. */
    public static void listen(Consumer<Sent> listener) {
        LISTENERS.add(listener);
    }

    /** Host: forgets the payloads sent and the listeners; registered handlers stay. */
    public static void clear() {
        SENT.clear();
        LISTENERS.clear();
    }

    /** Called by PayloadRegistrar; a second registration of the same id replaces the first. */
    public static <T extends CustomPacketPayload> void register(boolean toClient, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        (toClient ? TO_CLIENT : TO_SERVER).put(type.id(), new Route<>(codec, handler));
    }

    static void toClient(ServerPlayer target, CustomPacketPayload payload) {
        note(new Sent(true, target, payload));
        // Routes are looked up by payload type id, so a route registered with playToServer never
        // serves a payload sent to a client.
        Route<?> route = TO_CLIENT.get(payload.type().id());
        Player receiver = Minecraft.getInstance().player;
        // Only the single local client can receive, so a payload for any other player's UUID is
        // recorded and never handled.
        if (route != null && receiver != null && receiver.getUUID().equals(target.getUUID())) {
            route.deliver(payload, receiver, target.server.registryAccess());
        }
    }

    static void toServer(CustomPacketPayload payload) {
        Player sender = Minecraft.getInstance().player;
        note(new Sent(false, sender, payload));
        Route<?> route = TO_SERVER.get(payload.type().id());
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (route == null || sender == null || server == null) return;
        ServerPlayer receiver = server.getPlayerList().getPlayer(sender.getUUID());
        if (receiver != null) route.deliver(payload, receiver, server.registryAccess());
    }

    private static void note(Sent sent) {
        SENT.add(sent);
        for (Consumer<Sent> l : LISTENERS) l.accept(sent);
    }

    private record Route<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
        @SuppressWarnings("unchecked")
        void deliver(CustomPacketPayload payload, Player receiver, RegistryAccess access) {
            // Encoding and then decoding on the sender's thread gives the handler a fresh object
            // and makes codec errors throw out of the send call itself.
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
            codec.encode(buf, (T) payload);
            handler.handle(codec.decode(buf), new Context(receiver));
        }
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            // As over a real connection, the client's work runs later (its next runTasks), never inside the sender's call.
            if (player instanceof ServerPlayer) work.run();
            else Minecraft.getInstance().tell(work);
            return CompletableFuture.completedFuture(null);
        }
    }
}
