/*
 * Registers an addon app with two page sections, a messenger section and its own style, then
 * drives the example desktop through Desk to open the app and visit every section in turn.
 * Registration runs once for the class, before any host starts. The shared UNREAD counter feeds
 * the messenger's contact list, so the test raises it before starting the host and the teardown
 * clears it only after the host has stopped.
 */
package com.obnerel.intranet.client.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.obnerel.intranet.TestHosts;
import com.obnerel.intranet.api.AppStyle;
import com.obnerel.intranet.api.IntranetApi;
import com.obnerel.intranet.api.IntranetApp;
import com.obnerel.intranet.api.MessengerProvider;
import com.obnerel.intranet.api.Page;
import com.obnerel.intranet.api.PageText;
import com.obnerel.intranet.app.AppRegistry;
import com.obnerel.intranet.example.Host;
import com.obnerel.intranet.messenger.MessengerRegistry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An addon's app, registered through AppRegistry (one registry serves both sides here), in the example's desktop. */
class AppWindowTest {
    /** HQ's unread messages: 3 during a test, none after, so later logins in this JVM see no unread. */
    private static final AtomicInteger UNREAD = new AtomicInteger();
    /**
     * Started inside the test rather than in a setup method, so UNREAD is already 3 when the host
     * begins polling; stop() relies on the test having set it.
     */
    private Host host;

    /** The agency app: two page sections in its namespace and its own messenger, in a terminal skin. */
    @BeforeAll
    static void register() {
        ResourceLocation home = id("home");
        ResourceLocation chat = id("chat");
        IntranetApi.registerPage(home, r -> Page.builder(lit("Agency home"))
                .heading(lit("Welcome, agent"), 1).link(lit("Briefing"), "intranet://apptest/home/briefing").build());
        IntranetApi.registerPage(id("home/briefing"), r -> Page.builder(lit("Briefing")).text(lit("Briefing notes")).build());
        IntranetApi.registerPage(id("news"), r -> Page.builder(lit("News")).text(lit("No news today")).build());
        // Each contacts call reads UNREAD afresh, so the unread number shown follows whatever
        // value the test last set.
        MessengerRegistry.register(chat, new MessengerProvider() {
            @Override
            public List<Contact> contacts(ServerPlayer player) {
                return List.of(new Contact("hq", lit("HQ"), null, lit("Orders"), 1000, UNREAD.get()));
            }

            @Override
            public Chat chat(ServerPlayer player, String contact) {
                return new Chat(lit("HQ"), null, null, List.of(new Message("in", lit("Report in"), 900, null, null, null)));
            }
        });
        AppStyle style = new AppStyle(0xFF000000, 0xFF101010, 0xFF33FF66, 0xFF1F1F1F, 0xFFFF3333, 0xFFE0E0E0, 0xFF808080,
                true, true, lit("AGENCY LINK"), lit("field office"), lit("end-to-end encrypted"), lit("awaiting transmission"));
        // The app is registered only when no app with this id exists yet, so running this setup a
        // second time in the same JVM does not register it twice.
        if (AppRegistry.app("apptest:agency") == null) {
            // The PAGE sections point at the registered page ids home and news, and the MESSENGER
            // section at the messenger registered as chat; the window lists them under their
            // labels Home, News and Chat.
            AppRegistry.register(new IntranetApp(id("agency"), lit("Agency"), id("textures/gui/icons/agency.png"),
                    new IntranetApp.Look(true, 0xFF202030, 0xFF303040, 0xFF6699FF),
                    List.of(new IntranetApp.Section("home", lit("Home"), IntranetApp.Kind.PAGE, home),
                            new IntranetApp.Section("news", lit("News"), IntranetApp.Kind.PAGE, id("news")),
                            new IntranetApp.Section("chat", lit("Chat"), IntranetApp.Kind.MESSENGER, chat)), style));
        }
    }

    @AfterEach
    void stop() {
        // The host is stopped before UNREAD is cleared, so no poll during the test can read 0.
        host.stop();
        UNREAD.set(0);
    }

    @Test
    void appOpensFromTheLauncherWithItsSectionsAndStyle() {
        // Set before the host starts, so the Chat section's badge reads "3" in the window check
        // further down.
        UNREAD.set(3);
        host = TestHosts.start();
        Desk desk = new Desk(host);
        assertTrue(desk.shows("Agency") && desk.draws("apptest:textures/gui/icons/agency.png"));   // the desktop shortcut
        desk.icon("agency");                                              // the taskbar button
        host.run("tick 40");                                              // the messengers' staggered first polls
        desk.screen();                                                    // the first section asks for its page
        List<String> window = desk.texts();
        // "AGENCY LINK" and "field office" come from the AppStyle, the three section labels from
        // the Sections, "3" from UNREAD and "Welcome, agent" from the home page's heading.
        assertTrue(window.containsAll(List.of("AGENCY LINK", "field office", "Home", "News", "Chat", "3", "Welcome, agent")), window::toString);
        desk.click("Briefing");
        assertTrue(desk.shows("Briefing notes"));
        desk.click("News");
        assertTrue(desk.shows("No news today"));
        desk.click("Chat");
        // "end-to-end encrypted" and "awaiting transmission" are the last two texts of the
        // AppStyle and show only once the messenger section is open.
        assertTrue(desk.texts().containsAll(List.of("HQ", "Orders", "end-to-end encrypted", "awaiting transmission")), desk.texts()::toString);
        desk.click("HQ");
        assertTrue(desk.texts().containsAll(List.of("Report in", "[ today ]")), desk.texts()::toString);
        desk.click("Home");
        assertTrue(desk.shows("Briefing notes"));                         // the section kept its place
    }

    private static ResourceLocation id(String path) {
        // Every id in this test is in the apptest namespace: id("home") gives apptest:home, and
        // the icon path gives the apptest:textures/gui/icons/agency.png texture the shortcut check
        // looks for.
        return ResourceLocation.fromNamespaceAndPath("apptest", path);
    }

    private static PageText lit(String text) {
        return PageText.literal(text);
    }
}
