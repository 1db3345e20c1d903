/*
 * Exercises the OS shell through a fresh example host per test. Covered are opening the desktop at
 * the computer and closing it by distance, window focus, dragging, maximising, minimising and
 * closing, the Start menu, the phone and tablet screens tied to the held item, and the unread
 * badge on the HUD. Each test drives the same Os helper, which runs example commands and reads one
 * frame after them. The badge test stops and restarts the host itself, so stop still finds a
 * running host at the end.
 */
package com.obnerel.intranet.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.obnerel.intranet.TestHosts;
import com.obnerel.intranet.example.Host;
import com.obnerel.intranet.network.UnreadPayload;

import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The OS shell through the example's host: desktop, windows, Start menu, phone and tablet, HUD badge. */
class DesktopTest {
    /** The taskbar's top edge in GUI pixels (1920x1080 at GUI scale 4): its icons lie below. */
    private static final int TASKBAR = 250;

    private Host host;
    private Os os;

    @BeforeEach
    void start() {
        host = TestHosts.start();
        // Nothing is opened yet; each test chooses the device it starts from.
        os = new Os(host);
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void desktopOpensFromTheComputerShowsItsShellAndClosesWhenThePlayerWalksAway() {
        os.run("use computer");
        assertEquals("DesktopScreen", os.screen);
        for (String s : List.of("This PC", "Documents", "Browser", "Messenger", "Sunny", "06:00", "1/1/2026")) {
            assertTrue(os.shows(s), s);
        }
        // The temperature changes with the forecast, so only its form is checked.
        assertTrue(os.texts.stream().anyMatch(t -> t.text().matches("\\d+°C")), "weather widget");
        for (String app : List.of("logo", "search", "files", "web", "messenger", "settings", "terminal", "weather")) {
            // icon fails the test if any of these is missing from the taskbar.
            os.icon(app, TASKBAR);
        }
        // The taskbar clock follows the game: 20 ticks are 1.2 game minutes.
        assertTrue(os.run("tick 20").shows("06:01"));
        // A single click selects, a second one within 400 ms opens Files at the folder.
        os.click("Documents").click("Documents");
        assertTrue(os.shows("This PC  ›  Documents"), os.texts::toString);
        // Taskbar tooltips come after 600 ms of hovering.
        Os.Quad s = os.icon("settings", TASKBAR);
        // Hovering 2 px inside the icon's corner starts the timer: no tooltip at once, but one
        // after 700 ms.
        os.run("move " + (s.x0() + 2) + " " + (s.y0() + 2));
        assertFalse(os.shows("Settings"));
        assertTrue(os.run("wait 700").shows("Settings"));

        os.run("tp 5 64 0.5", "tick 1");
        assertEquals("DesktopScreen", os.screen);
        os.run("tp 9 64 0.5", "tick 1");
        // At x 5 the desktop stays open; at x 9 it closes within one tick.
        assertEquals("none", os.screen);
    }

    @Test
    void windowsTakeFocusMoveMaximiseMinimiseAndClose() {
        os.run("use computer").clickIcon("settings", TASKBAR).clickIcon("terminal", TASKBAR);
        assertTrue(os.above("Terminal", "Settings"), "the newest window is on top");
        // The 450 ms wait keeps the next click on the title from pairing with this one as a double
        // click.
        os.click("Settings").run("wait 450");
        assertTrue(os.above("Settings", "Terminal"), "a click brings a window to the front");

        Os.Text before = os.text("Settings");
        os.click("Settings").click("Settings");
        assertTrue(os.text("Settings").y() < 10, "a double click on the title maximises");
        os.click("Settings").click("Settings");
        assertEquals(before, os.text("Settings"), "and another restores");

        // Dragging the title bar moves the window.
        os.run("wait 450", "click " + (before.x() + 1) + " " + (before.y() + 2),
                "drag " + (before.x() + 41) + " " + (before.y() + 32), "release " + (before.x() + 41) + " " + (before.y() + 32));
        Os.Text moved = os.text("Settings");
        // The window moves by exactly the drag's 40 by 30.
        assertEquals(List.of(before.x() + 40, before.y() + 30), List.of(moved.x(), moved.y()));

        // Caption buttons, 46 design pixels (11.5 GUI pixels) wide, right to left: close, maximise, minimise.
        clickCaption(11);
        assertTrue(os.text("Settings").y() < 10, "maximised");
        clickCaption(11);
        assertEquals(moved, os.text("Settings"), "restored where it was");
        clickCaption(23);
        // Minimising hides the window but keeps its place for when the taskbar restores it.
        assertFalse(os.shows("Settings"), "minimised");
        os.clickIcon("settings", TASKBAR);
        assertEquals(moved, os.text("Settings"), "the taskbar brings it back");
        clickCaption(0);
        assertFalse(os.shows("Settings"), "closed");
        assertTrue(os.shows("Terminal"));
    }

    /** Clicks the focused window's caption button this many GUI pixels left of its close glyph. */
    private void clickCaption(int left) {
        Os.Quad close = os.icon("close", 0);
        // Offsets are from the close glyph's centre: at 11.5 GUI pixels a button, 11 lands on
        // maximise and 23 on minimise.
        os.click((close.x0() + close.x1()) / 2 - left, (close.y0() + close.y1()) / 2);
    }

    @Test
    void startMenuOpensFromStartOrTheWindowsKeyLaunchesAppsAndPowerClosesTheDesktop() {
        // The Windows key opens the menu as the Start button does.
        os.run("use computer", "key LEFT_SUPER", "wait 300");
        for (String s : List.of("Pinned", "Recommended", "Steve", "Files", "Calculator", "Calendar", "Weather", "Clock", "Maps")) {
            assertTrue(os.shows(s), s);
        }
        os.click("Calculator");
        assertFalse(os.shows("Pinned"), "launching closes the menu");
        assertTrue(os.shows("No calculations yet."), "the calculator runs");

        os.clickIcon("logo", TASKBAR).run("wait 300");
        assertTrue(os.shows("Pinned"));
        os.run("key ESCAPE");
        // Esc closes the menu but leaves the desktop open.
        assertFalse(os.shows("Pinned"), "Esc closes the menu first");
        assertEquals("DesktopScreen", os.screen);

        os.clickIcon("logo", TASKBAR).run("wait 300").clickIcon("power");
        // Power closes the whole screen.
        assertEquals("none", os.screen);
    }

    @Test
    void phoneAndTabletOpenFromTheHeldItemRunAppsFullScreenAndCloseWhenTheItemLeavesTheHand() {
        os.run("hold phone", "use item");
        assertEquals("MobileScreen", os.screen);
        assertTrue(os.shows("Thursday, January 1") && os.shows("Calculator") && os.shows("Settings"));
        Os.Quad dock = os.icon("web", 0);
        for (String app : List.of("messenger", "mail", "camera")) {
            // The phone's dock is the row holding web; these icons must share its top edge.
            assertEquals(dock.y0(), os.icon(app, 0).y0(), app + " in the phone's dock");
        }
        os.clickIcon("calculator").type("7*6=");
        assertTrue(os.shows("Calculator") && os.shows("42"), os.texts::toString);
        // The date is gone because a phone app covers the whole screen.
        assertFalse(os.shows("Thursday, January 1"), "full screen");
        // The home bar at the foot of the phone's screen goes home; the app keeps its state.
        os.click(240, 256);
        assertTrue(os.shows("Thursday, January 1"));
        // Reopening from home finds the calculator still showing 42.
        assertTrue(os.clickIcon("calculator").shows("42"));
        // Emptying the hand closes the phone on the next tick.
        os.run("hold none", "tick 1");
        assertEquals("none", os.screen);

        os.run("hold tablet", "use item");
        assertTrue(os.shows("06:00  Thu, Jan 1"), "the tablet's status bar has the date");
        assertEquals(os.icon("web", 0).y0(), os.icon("files", 0).y0(), "Files in the tablet's dock");
        os.clickIcon("settings");
        // Settings on the tablet names the device as Tablet.
        assertTrue(os.shows("Personalization") && os.shows("Tablet"), os.texts::toString);
        os.run("hold phone", "tick 1");
        assertEquals("none", os.screen, "another device in hand closes the tablet");
    }

    @Test
    void unreadBadgeShowsOnTheHudWhileNoScreenIsOpenAndClearsOnLeaving() {
        // Before any payload no messenger badge is drawn on the HUD.
        assertFalse(os.frame().quads.stream().anyMatch(q -> q.texture().endsWith("messenger.png")), "login sent no unread");
        // The client handles payloads on its main thread, at the end of a command.
        PacketDistributor.sendToPlayer(host.player, new UnreadPayload(true));
        // An empty command gives the client the end of a command to handle the payload.
        os.run("");
        assertEquals("none", os.screen);
        Os.Quad badge = os.icon("messenger", 0);
        // The badge sits at the top left of the HUD, inside 20 by 20 GUI pixels.
        assertTrue(badge.x1() < 20 && badge.y1() < 20, "at the top left: " + badge);

        os.run("use computer");
        // Over a screen the badge is not drawn; Esc back to the HUD brings it back.
        assertFalse(os.quads.contains(badge), "not over a screen");
        os.run("key ESCAPE");
        assertTrue(os.quads.contains(badge));
        PacketDistributor.sendToPlayer(host.player, new UnreadPayload(false));
        // An unread of false removes the badge on the next frame.
        assertFalse(os.run("").quads.contains(badge));

        PacketDistributor.sendToPlayer(host.player, new UnreadPayload(true));
        os.run("");
        assertTrue(UnreadBadge.unread());
        host.stop();
        assertFalse(UnreadBadge.unread(), "leaving the world drops the badge");
        // A new host is started so stop still has one to shut down.
        host = TestHosts.start();
    }
}
