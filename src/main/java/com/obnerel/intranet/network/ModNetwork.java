/*
 * Registers every custom payload of the mod with its direction, codec and handler under one
 * protocol version. Client-bound payloads are queued to the client main thread and forwarded to
 * UnreadBadge, Domains or ClientPayloads. Server-bound payloads are queued to the server thread,
 * ignored unless the sender is a ServerPlayer, and dispatched to PageServer, MessengerServer or
 * NotesServer. Server-side failures are logged with the player's name.
 */
package com.obnerel.intranet.network;

import com.obnerel.intranet.Intranet;
import com.obnerel.intranet.client.ClientPayloads;
import com.obnerel.intranet.client.UnreadBadge;
import com.obnerel.intranet.messenger.MessengerServer;
import com.obnerel.intranet.notes.NotesServer;
import com.obnerel.intranet.web.Domains;
import com.obnerel.intranet.web.PageServer;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * All custom payloads and their handlers.
 */
public final class ModNetwork {

    /**
     * Private constructor; the class only holds the static register method.
     */
    private ModNetwork() {}

    /**
     * The version string given to registrar must change whenever any codec registered here changes
     * its wire layout, since NeoForge compares it between client and server.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Network protocol version.
        PayloadRegistrar r = event.registrar("7");

        // Client-bound handlers touch client state, so enqueueWork moves them from the network
        // thread that decoded the packet onto the main thread.
        r.playToClient(
                UnreadPayload.TYPE,
                UnreadPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> UnreadBadge.set(payload.unread())));

        // Replaces the client's domain map with the synced one.
        r.playToClient(
                DomainsPayload.TYPE,
                DomainsPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> Domains.sync(payload.domains())));

        // Opens the computer screen for the block position sent by the server.
        r.playToClient(
                OpenComputerPayload.TYPE,
                OpenComputerPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloads.openComputer(payload.pos())));

        // Opens the device screen for the sent Device.Kind.
        r.playToClient(
                OpenDevicePayload.TYPE,
                OpenDevicePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloads.openDevice(payload.kind())));

        // Passes the whole PagePayload on, so ClientPayloads can match it by request id and show
        // the page or the notice.
        r.playToClient(
                PagePayload.TYPE,
                PagePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloads.page(payload)));

        // Server-bound handlers run on the server thread. The catch makes a failing request end up
        // in the log, with the player's name, instead of escaping the queued task.
        r.playToServer(
                RequestPagePayload.TYPE,
                RequestPagePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    // ctx.player() is typed as a general Player. The pattern both checks and casts
                    // it, and for any other player type the task does nothing.
                    if (ctx.player() instanceof ServerPlayer sp) {
                        try {
                            PageServer.request(sp, payload);
                        } catch (RuntimeException | LinkageError e) {
                            // LinkageError is caught too, so a missing or mismatched class in the
                            // handler path is logged as well. Other Errors still propagate.
                            Intranet.LOGGER.error("Intranet: request of {} failed", sp.getGameProfile().getName(), e);
                        }
                    }
                }));

        // Logs with the same message as page requests; the stack trace shows whether
        // PageServer.request or PageServer.action failed.
        r.playToServer(
                PageActionPayload.TYPE,
                PageActionPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        try {
                            PageServer.action(sp, payload);
                        } catch (RuntimeException | LinkageError e) {
                            Intranet.LOGGER.error("Intranet: request of {} failed", sp.getGameProfile().getName(), e);
                        }
                    }
                }));

        // The messenger reply goes to ClientPayloads whole, with its request id.
        r.playToClient(
                MessengerPayload.TYPE,
                MessengerPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloads.messenger(payload)));

        // Messenger queries follow the same guard and logging pattern as page requests.
        r.playToServer(
                MessengerRequestPayload.TYPE,
                MessengerRequestPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        try {
                            MessengerServer.request(sp, payload);
                        } catch (RuntimeException | LinkageError e) {
                            Intranet.LOGGER.error("Intranet: messenger of {} failed", sp.getGameProfile().getName(), e);
                        }
                    }
                }));

        // Messenger actions have their own log message, separate from messenger queries.
        r.playToServer(
                MessengerActionPayload.TYPE,
                MessengerActionPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        try {
                            MessengerServer.action(sp, payload);
                        } catch (RuntimeException | LinkageError e) {
                            Intranet.LOGGER.error("Intranet: messenger action of {} failed", sp.getGameProfile().getName(), e);
                        }
                    }
                }));

        // The notes reply goes to ClientPayloads with its request id.
        r.playToClient(
                NotesPayload.TYPE,
                NotesPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloads.notes(payload)));

        // Notes operations follow the same server-thread guard and logging.
        r.playToServer(
                NotesRequestPayload.TYPE,
                NotesRequestPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        try {
                            NotesServer.request(sp, payload);
                        } catch (RuntimeException | LinkageError e) {
                            Intranet.LOGGER.error("Intranet: notes of {} failed", sp.getGameProfile().getName(), e);
                        }
                    }
                }));
    }
}
