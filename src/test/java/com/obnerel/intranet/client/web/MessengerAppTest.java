/*
 * Drives the built-in Messenger app on the example desktop with a post office messenger that the
 * tests register themselves. The tests run in a fixed order, so the first can look at the app
 * before any messenger exists and the later ones register the post office again each time. The
 * shared UNREAD counter is both what the post office reports as unread and what its take action
 * clears, which lets tests read whether the action ran. Each test gets a fresh host and desktop,
 * and the teardown resets UNREAD after the host has stopped.
 */
package com.obnerel.intranet.client.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import com.obnerel.intranet.TestHosts;
import com.obnerel.intranet.api.ActionResult;
import com.obnerel.intranet.api.MessengerProvider;
import com.obnerel.intranet.api.PageText;
import com.obnerel.intranet.client.messenger.MessengerClient;
import com.obnerel.intranet.example.Host;
import com.obnerel.intranet.messenger.MessengerRegistry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The built-in Messenger with a messenger an addon registers (the mod ships none), through the example's desktop. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MessengerAppTest {
    /**
     * The messenger's id, used both to register the provider and to register its take action.
     */
    private static final ResourceLocation POST = ResourceLocation.fromNamespaceAndPath("messengertest", "post");
    /**
     * The messenger icon that is drawn on the HUD when messages are unread and the desktop is
     * closed.
     */
    private static final String HUD_BADGE = "intranet:textures/gui/icons/messenger.png";
    /** The post office's unread messages; taking the parcel reads them. */
    private static final AtomicInteger UNREAD = new AtomicInteger();
    private Host host;
    private Desk desk;

    @BeforeEach
    void open() {
        host = TestHosts.start();
        desk = new Desk(host);
    }

    @AfterEach
    void stop() {
        host.stop();
        UNREAD.set(0);                                                // later logins in this JVM see no unread
    }

    @Test
    @Order(1)
    void showsNoAppsWhileNoMessengerIsRegistered() {
        desk.icon("messenger");
        // Anything already registered in this JVM would make the empty-state check meaningless, so
        // the test is skipped unless the screen data reports zero providers.
        assumeTrue(desk.screen().stream().anyMatch(l -> l.contains("data={\"providers\":0,")), "a messenger is registered already");
        assertTrue(desk.texts().containsAll(List.of("Chats", "No messenger apps installed.", "No messengers")), desk.texts()::toString);
    }

    @Test
    @Order(2)
    void listsContactsOpensAChatAndRunsAButtonsAction() {
        register();
        desk.icon("messenger");
        // Without this tick the list would still be empty, because the contacts arrive with the
        // first poll.
        host.run("tick 1");                                           // its first poll
        assertTrue(desk.texts().containsAll(List.of("Post office", "Parcel waiting", "Neighbour", "Select a chat")), desk.texts()::toString);
        desk.click("Post office");
        assertTrue(desk.texts().containsAll(List.of("Counter open", "Your parcel is here", "Take it", "Thanks!")), desk.texts()::toString);
        desk.click("Take it");
        // The notice shows the parcel parameter 7 that the button passed to the action.
        assertTrue(desk.shows("Took parcel 7 at Post office"), desk.texts()::toString);
        desk.key("ESCAPE");                                           // back to the list
        assertTrue(desk.shows("Select a chat"));
    }

    @Test
    @Order(3)
    void unreadBadgesShowInTheLauncherAndOnTheHud() {
        register();
        host.run("tick 1");                                           // the desktop polls every messenger
        // Other addons' messengers may add to the total, so the checks further down use 7 only as
        // the post office's share.
        int total = MessengerClient.general().unread();               // the post office's 7, and any other addon's
        List<int[]> badges = desk.all(String.valueOf(total));
        // The badge drawn below y 255 is on the taskbar and the one above it on the desktop
        // shortcut.
        assertTrue(total >= 7 && badges.stream().anyMatch(p -> p[1] > 255) && badges.stream().anyMatch(p -> p[1] < 255),
                "badges on the taskbar and the desktop shortcut");
        desk.key("ESCAPE");
        // With the desktop closed, the frame holds only the HUD badge at 6,6 to 13,13.
        assertEquals(List.of("screen none", "quad 6,6-13,13 " + HUD_BADGE), host.run("screen"));
        host.run("use computer");
        desk.icon("messenger");
        host.run("tick 1");
        desk.click("Post office").click("Take it");
        // Taking the parcel clears the post office's 7, leaving only what other messengers report.
        assertEquals(total - 7, MessengerClient.general().unread());
        desk.key("ESCAPE").key("ESCAPE");
        // The HUD badge stays only when another messenger still has unread messages.
        assertEquals(total > 7, host.run("screen").contains("quad 6,6-13,13 " + HUD_BADGE));
    }

    @Test
    @Order(4)
    void aButtonScrolledUnderTheChatHeaderCannotBePressed() {
        register();
        desk.icon("messenger");
        host.run("tick 1");
        desk.click("Neighbour");
        int[] line = desk.at("Line 11"), status = desk.at("Next door");
        // The wheel brings the ladder's message back until its button shows, still under the header.
        for (int i = 0; i < 300 && desk.all("Borrow").isEmpty(); i++) {
            host.run("scroll " + line[0] + " " + line[1] + " 0.05");
        }
        // The Borrow button has come into the frame but sits at or above the header's status line,
        // inside the header area.
        assertTrue(desk.at("Borrow")[1] <= status[1], desk.texts()::toString);
        desk.click("Borrow");
        host.run("tick 1");
        // The click must be taken by the header, not the button hidden beneath it, so the take
        // action does not run and UNREAD stays at 7.
        assertEquals(7, UNREAD.get(), "the hidden button fired its action");
    }

    /** The post office: two contacts, a chat with a parcel and a button to take it. */
    private static void register() {
        // Each test from the second on calls this, so each starts with the post office reporting 7
        // unread.
        UNREAD.set(7);
        MessengerRegistry.register(POST, new MessengerProvider() {
            @Override
            public List<Contact> contacts(ServerPlayer player) {
                return List.of(new Contact("post", lit("Post office"), null, lit("Parcel waiting"), 1000, UNREAD.get()),
                        new Contact("neighbour", lit("Neighbour"), null, lit("See you"), 500, 0));
            }

            @Override
            public Chat chat(ServerPlayer player, String contact) {
                // The post office chat offers a Take it button carrying parcel=7; any other
                // contact gets the neighbour chat, whose Borrow message is followed by twelve
                // lines, so it ends up scrolled out of view above them.
                return contact.equals("post") ? new Chat(lit("Post office"), null, lit("Counter open"), List.of(
                        new Message("in", lit("Your parcel is here"), 900, null, List.of(new ItemStack(Items.PISTON, 2)),
                                List.of(new Button(lit("Take it"), "take", Map.of("parcel", "7"), true, "primary"))),
                        new Message("out", lit("Thanks!"), 1000, null, null, null)))
                        : new Chat(lit("Neighbour"), null, lit("Next door"), Stream.concat(Stream.of(
                                new Message("in", lit("Borrow my ladder?"), 100, null, null,
                                        List.of(new Button(lit("Borrow"), "take", Map.of(), true, "primary")))),
                                IntStream.range(0, 12).mapToObj(i -> new Message("out", lit("Line " + i), 200 + i, null, null, null))).toList());
            }
        });
        // Both buttons send the take action, which clears UNREAD whichever contact it comes from.
        MessengerRegistry.registerAction(POST, "take", (player, contact, params) -> {
            UNREAD.set(0);
            return ActionResult.message(lit("Took parcel " + params.get("parcel") + " at Post office"), "success");
        });
    }

    private static PageText lit(String text) {
        return PageText.literal(text);
    }
}
