/*
 * Wires the mod into both event buses when the loader constructs it. On the mod bus it registers
 * content and payload handlers, common setup and creative tab entries, and ties the shop config to
 * the server config type. On the game bus it adds the page loader to every data reload and handles
 * login and logout. Common setup starts the page server and registers the shops once the
 * registries are filled. Login sends the known domains and then logs into the messenger, and
 * logout drops both kinds of per-player state by UUID.
 */
package com.obnerel.intranet;

import com.mojang.logging.LogUtils;
import com.obnerel.intranet.messenger.MessengerServer;
import com.obnerel.intranet.network.DomainsPayload;
import com.obnerel.intranet.network.ModNetwork;
import com.obnerel.intranet.registry.ModBlockEntities;
import com.obnerel.intranet.registry.ModBlocks;
import com.obnerel.intranet.registry.ModItems;
import com.obnerel.intranet.shops.ShopConfig;
import com.obnerel.intranet.shops.Shops;
import com.obnerel.intranet.web.Domains;
import com.obnerel.intranet.web.PageRegistry;
import com.obnerel.intranet.web.PageServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * The mod's start: registers the blocks, items and payloads, the server config, the pages and the
 * shops, and joins the server events the intranet needs.
 */
@Mod("intranet")
public final class Intranet {
    public static final Logger LOGGER = LogUtils.getLogger();

    public Intranet(IEventBus modBus, ModContainer container) {
        ModBlocks.register(modBus);
        ModItems.register(modBus);
        ModBlockEntities.register(modBus);
        modBus.addListener(ModNetwork::register);
        modBus.addListener(Intranet::setup);
        modBus.addListener(Intranet::creativeTabs);
        container.registerConfig(ModConfig.Type.SERVER, ShopConfig.SPEC);

        NeoForge.EVENT_BUS.addListener(Intranet::reloadListeners);
        NeoForge.EVENT_BUS.addListener(Intranet::loggedIn);
        NeoForge.EVENT_BUS.addListener(Intranet::loggedOut);
    }

    /** Once, after the registries are filled: the sites build their tiles from registered items. */
    private static void setup(FMLCommonSetupEvent event) {
        // enqueueWork runs the body on the main thread after the parallel setup phase, so page and
        // shop setup never run at the same time as other mods' setup.
        event.enqueueWork(() -> {
            PageServer.init();
            Shops.register();
        });
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // Only these two tabs get entries; events for every other tab pass through untouched.
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            event.accept(ModBlocks.COMPUTER_ITEM);
        } else if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            event.accept(ModItems.PHONE);
            event.accept(ModItems.TABLET);
        }
    }

    /** Data-file pages are read again on every data reload. */
    private static void reloadListeners(AddReloadListenerEvent event) {
        event.addListener(new PageRegistry.Loader());
    }

    private static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players take part; the domain list is sent before MessengerServer.login
        // runs.
        if (event.getEntity() instanceof ServerPlayer player) {
            PacketDistributor.sendToPlayer(player, new DomainsPayload(Domains.registered()));
            MessengerServer.login(player);
        }
    }

    private static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // No server-player check is needed here, since forgetting only takes the UUID.
        PageServer.forget(event.getEntity().getUUID());
        MessengerServer.forget(event.getEntity().getUUID());
    }
}
