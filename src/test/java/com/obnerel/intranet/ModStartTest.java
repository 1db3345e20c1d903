/*
 * Checks, on a fresh example host for each test, that the mod puts its items and block into the
 * registries and creative tabs. It also checks that using a computer or a held device sends the
 * matching payload, and that Device gives a position only when the player can reach it. start
 * builds the host before each test and stop shuts it down after, so no world state carries from
 * one test to the next. host.run takes a console-style command and returns its output lines; lines
 * beginning with "->" are the payloads sent.
 */
package com.obnerel.intranet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.obnerel.intranet.device.Device;
import com.obnerel.intranet.example.Host;
import com.obnerel.intranet.registry.ModBlocks;
import com.obnerel.intranet.registry.ModItems;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod's start and the three ways to open the OS, through the example's host. */
class ModStartTest {
    /**
     * Replaced before every test and stopped after it, so each test works on a new world.
     */
    private Host host;

    @BeforeEach
    void start() {
        host = TestHosts.start();
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void modLoadsItsBlockAndDevicesIntoRegistriesAndCreativeTabs() {
        for (String id : List.of("computer", "phone", "tablet")) {
            assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("intranet", id)), id);
        }
        assertTrue(BuiltInRegistries.BLOCK.containsKey(ResourceLocation.fromNamespaceAndPath("intranet", "computer")));
        // Exact list equality: the functional-blocks tab must hold only the computer item, and the
        // tools tab the phone and then the tablet, in that order.
        assertEquals(List.of(ModBlocks.COMPUTER_ITEM.get()), items(Host.CREATIVE_TABS.get(CreativeModeTabs.FUNCTIONAL_BLOCKS)));
        assertEquals(List.of(ModItems.PHONE.get(), ModItems.TABLET.get()),
                items(Host.CREATIVE_TABS.get(CreativeModeTabs.TOOLS_AND_UTILITIES)));
    }

    @Test
    void usingTheComputerSendsItsPositionAndDeviceRefusesAFarPlayer() {
        List<String> out = host.run("use computer");
        // The payload carries the used block's position, here the host's computer at 0, 64, 0.
        assertTrue(out.contains("-> intranet:open_computer OpenComputerPayload[pos=BlockPos{x=0, y=64, z=0}]"), out::toString);
        Device computer = Device.computer(Host.COMPUTER);
        assertEquals(Host.COMPUTER, computer.position(host.player));
        // Nine blocks off along x, position returns null instead of the computer's coordinates.
        host.run("tp 9 64 0.5");
        assertNull(computer.position(host.player));
    }

    @Test
    void usingAHeldDeviceSendsItsKindAndAnEmptyHandOpensNothing() {
        // Holding a device prints exactly one line.
        assertTrue(host.run("hold tablet").size() == 1);
        assertTrue(host.run("use item").stream().anyMatch(l -> l.contains("OpenDevicePayload[kind=TABLET]")));
        assertNotNull(Device.handheld(Device.Kind.TABLET).position(host.player));
        host.run("hold none");
        // With an empty hand no output line starts with "->", so nothing is sent.
        assertTrue(host.run("use item").stream().noneMatch(l -> l.startsWith("->")));
        assertNull(Device.handheld(Device.Kind.PHONE).position(host.player));
    }

    /**
     * Maps stacks to their items so tab contents compare by item and ignore stack counts.
     */
    private static List<Item> items(List<ItemStack> stacks) {
        return stacks.stream().map(ItemStack::getItem).toList();
    }
}
