/*
 * Thin client-side entry points: each method takes a decoded payload or value and passes it to the
 * screen or client module that owns it. Two of them open the desktop or the mobile screen, and the
 * other three route page, messenger and notes answers.
 */
package com.obnerel.intranet.client;

import com.obnerel.intranet.client.apps.NotesClient;
import com.obnerel.intranet.client.messenger.MessengerClient;
import com.obnerel.intranet.client.os.DesktopScreen;
import com.obnerel.intranet.client.os.MobileScreen;
import com.obnerel.intranet.client.web.PageClient;
import com.obnerel.intranet.device.Device;
import com.obnerel.intranet.network.MessengerPayload;
import com.obnerel.intranet.network.NotesPayload;
import com.obnerel.intranet.network.PagePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Where the client payload handlers of {@link com.obnerel.intranet.network.ModNetwork} land, on the
 * client main thread. Its signatures name only common types, and it has no static state, so the
 * common code can refer to it without a dedicated server ever loading the client classes.
 */
public final class ClientPayloads {

    private ClientPayloads() {}

    /** Opens the desktop of the computer at {@code pos}. */
    public static void openComputer(BlockPos pos) {
        // setScreen replaces any open screen, so each use of a computer starts a new desktop for
        // that position.
        Minecraft.getInstance().setScreen(new DesktopScreen(pos));
    }

    /** Opens the phone or tablet held in hand. */
    public static void openDevice(Device.Kind kind) {
        // The kind says whether the phone or the tablet screen is built, replacing any screen
        // already open.
        Minecraft.getInstance().setScreen(new MobileScreen(kind));
    }

    /** A page answer, handed to the tab that asked for it. */
    public static void page(PagePayload payload) {
        // PageClient matches the answer to the tab that sent the request.
        PageClient.received(payload);
    }

    /** A messenger answer, handed to the messenger it belongs to. */
    public static void messenger(MessengerPayload payload) {
        MessengerClient.dispatch(payload);
    }

    /** A notes answer: the listing, or the answer to one request. */
    public static void notes(NotesPayload payload) {
        NotesClient.dispatch(payload);
    }
}
