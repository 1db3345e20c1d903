package com.obnerel.intranet.client;

import com.obnerel.intranet.client.apps.ClockState;
import com.obnerel.intranet.client.apps.NotesClient;
import com.obnerel.intranet.client.web.ReelEl;
import com.obnerel.intranet.web.Domains;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The mod's client start, a class a dedicated server never loads: the unread badge on the HUD,
 * the clock's tick (timers ring with the window closed), and forgetting the world's client state
 * when leaving it.
 */
@Mod(value = "intranet", dist = Dist.CLIENT)
public final class IntranetClient {

    public IntranetClient(IEventBus modBus) {
        modBus.addListener(IntranetClient::guiLayers);
        NeoForge.EVENT_BUS.addListener(IntranetClient::tick);
        NeoForge.EVENT_BUS.addListener(IntranetClient::loggingOut);
    }

    private static void guiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("intranet", "unread_badge"), UnreadBadge::render);
    }

    private static void tick(ClientTickEvent.Post event) {
        ClockState.tick();
    }

    /** One world's notes, timers, site table, badge and reel runs must not show in the next. */
    private static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        NotesClient.reset();
        ClockState.reset();
        Domains.sync(null);
        UnreadBadge.set(false);
        ReelEl.forgetRuns();
    }
}
