/*
 * Drives each built-in app end to end through a fresh example host per test, starting in front of
 * the computer's desktop. The Os helper sends commands and reads the rendered frame, and
 * assertions check its texts and quads, the printed payloads, overlay messages, sounds and the
 * client config file. Helpers open apps from the Start menu, close the focused window by its
 * caption button and write a note through Notes. One test restarts the host on the same world to
 * see that the server kept the data, so stop always shuts down whichever host is current.
 */
package com.obnerel.intranet.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnerel.intranet.TestHosts;
import com.obnerel.intranet.example.Host;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The built-in apps on the desktop (and Files on the phone), through the example's host. */
class AppsTest {
    /**
     * Lowest y for taskbar icons, so an icon of the same name higher up, on the desktop or in a
     * window, is skipped.
     */
    private static final int TASKBAR = 250;
    /** The desktop's picture wallpaper, over the whole GUI (1920x1080 at GUI scale 4). */
    private static final Os.Quad DESKTOP_PICTURE = new Os.Quad(0, 0, 480, 270, "intranet:textures/gui/wallpaper.png");

    private Host host;
    private Os os;

    @BeforeEach
    void start() {
        host = TestHosts.start();
        // Each test gets its own host and begins already using the computer.
        os = new Os(host).run("use computer");
    }

    @AfterEach
    void stop() {
        // Stops whichever host is current, including one a test restarted.
        host.stop();
    }

    /** Opens an app from the Start menu by its tile's name. */
    private Os start(String app) {
        // The Start menu is given 300 ms to open before its tile is clicked.
        return os.run("key LEFT_SUPER", "wait 300").click(app);
    }

    /** Closes the focused window by its caption button. */
    private Os closeWindow() {
        Os.Quad close = os.icon("close", 0);
        // icon returns the last drawn close glyph, which belongs to the window in front; the click
        // lands on its centre.
        return os.click((close.x0() + close.x1()) / 2, (close.y0() + close.y1()) / 2);
    }

    /** Writes a note in Notes (a new window) and closes it once the autosave is answered. */
    private void writeNote(String title, String text) {
        // ctrl+N opens a new Notes window and Enter moves from title to body; the 500 ms lets the
        // autosave go out and its answer come back before Saved is checked.
        start("Notes").run("key ctrl+N").type(title, "ENTER").type(text).run("wait 500");
        assertTrue(os.shows("Saved"), os.texts::toString);
        closeWindow();
    }

    @Test
    void calculatorTakesKeysAndClicksShowsErrorsAndReusesItsHistory() {
        start("Calculator").type("12+7=");
        // Typed keys reach the calculator as clicks do, and the history shows the expression with
        // spaces around the operator.
        assertTrue(os.shows("12 + 7 =") && os.shows("19"), os.texts::toString);
        os.click("7").click("÷").click("0").click("=");
        assertTrue(os.shows("Cannot divide by zero"), os.texts::toString);
        os.run("key ESCAPE");
        // Esc clears the calculator's error instead of closing the desktop.
        assertEquals("DesktopScreen", os.screen, "Esc first clears the calculator");
        assertFalse(os.shows("Cannot divide by zero"));
        // The history entry's result goes back into the display.
        os.click("19").type("*2=");
        // The recalled 19 goes on into the next sum, and the typed * is shown as ×.
        assertTrue(os.shows("19 × 2 =") && os.shows("38"), os.texts::toString);
    }

    @Test
    void calendarPagesMonthsSwitchesToTheRealCalendarAndDescribesTheSelectedDay() {
        start("Calendar");
        // The game calendar starts on a Thursday, January 1 2026, world day 1, at full moon.
        for (String s : List.of("January 2026", "Thursday", "Today", "Week 1", "World day 1", "Full moon")) {
            assertTrue(os.shows(s), s);
        }
        assertTrue(os.shows("The date comes from the"), "the calendar mod answers");
        os.clickIcon("forward");
        // One step forward: February 1 is 31 days ahead and world day 32.
        assertTrue(os.shows("February 2026") && os.shows("In 31 days") && os.shows("World day 32"), os.texts::toString);
        os.clickIcon("back").clickIcon("back");
        // Two steps back reach December 2025, before world day 1; that description is cut to fit,
        // so only its start is checked.
        assertTrue(os.shows("December 2025") && os.showsStart("Before the world"), os.texts::toString);
        // PAGE_DOWN pages forward to January, HOME returns to today and RIGHT moves the selection
        // one day, to January 2.
        os.run("key PAGE_DOWN", "key HOME", "key RIGHT");
        assertTrue(os.shows("January 2026") && os.shows("Tomorrow") && os.shows("World day 2"), os.texts::toString);
        // A click on the 29th: its text is the last "29" drawn in January's grid.
        os.click("29");
        // January 29 is 28 days from the 1st and falls in week 5.
        assertTrue(os.shows("In 28 days") && os.shows("Week 5") && os.shows("New moon"), os.texts::toString);

        os.click("Real");
        LocalDate today = LocalDate.now(ZoneId.systemDefault());
        // Real mode follows the system clock and zone, so the expected month is formatted in US
        // English like the app's own text.
        assertTrue(os.shows(today.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US))), os.texts::toString);
        // The real calendar shows no moon phase.
        assertTrue(os.shows("Today") && !os.shows("Full moon") && os.shows("The real calendar"), os.texts::toString);
    }

    @Test
    void clockShowsBothClocksTimesLapsAndRingsTheTimerWithItsWindowClosed() {
        start("Clock");
        for (String s : List.of("Game time", "06:00", "Day 1  ·  Morning", "Thursday, January 1, 2026", "Real time")) {
            assertTrue(os.shows(s), s);
        }
        // Real time names the system's zone id.
        assertTrue(os.shows(ZoneId.systemDefault().getId()));

        // Key 2 opens the stopwatch; space starts it, L records three laps around a short wait,
        // and space pauses, which offers Resume.
        os.run("key 2", "key SPACE", "wait 250", "key L", "wait 100", "key L", "key L", "key SPACE");
        assertTrue(os.shows("Lap 3") && os.shows("Lap 1") && os.shows("Resume"), os.texts::toString);
        // R resets the time and drops the laps.
        os.run("key R");
        assertTrue(os.shows("00:00.00") && !os.shows("Lap 1"));

        // A one-minute timer, started, then cut to its one-second floor.
        os.run("key 3").click("1 min").click("Start").click("−1:00");
        assertTrue(os.shows("Running"));
        closeWindow();
        // Running is only drawn while the window is open; closing the window must not stop the
        // timer.
        assertFalse(os.shows("Running"));
        os.run("wait 1500");
        // After 1.5 s the one-second timer has rung with no window: exactly one overlay message,
        // the translated timer text, and at least one sound.
        assertEquals(List.of(Component.translatable("intranet.clock.timer.overlay").getString()),
                host.client.gui.overlayMessages().stream().map(Component::getString).toList());
        assertTrue(host.client.getSoundManager().played().size() >= 1, "the bell rang");
        start("Clock").run("key 3");
        // Reopening the Clock on its timer page shows the finished alarm until OK acknowledges it.
        assertTrue(os.shows("Time is up!") && os.shows("OK"), os.texts::toString);
        os.click("OK");
        assertTrue(os.shows("Set a time"));
    }

    @Test
    void filesListsNotesAsDocumentsSortsSearchesCreatesOpensAndLaunchesShortcuts() {
        // Documents appears twice in a row because a single click selects and a second one opens.
        os.clickIcon("files", TASKBAR).click("Documents").click("Documents");
        assertTrue(os.shows("This PC  ›  Documents") && os.shows("0 items"));
        // New in Files starts a note in Notes; the 500 ms lets its save finish.
        os.click("New").type("Zebra", "ENTER").type("stripes").run("wait 500");
        assertTrue(os.shows("Saved"), "New starts a note in Notes");
        closeWindow().click("New").type("apple", "ENTER").type("red").run("wait 500");
        closeWindow();
        assertTrue(os.shows("2 items") && os.shows("7 bytes"));
        // Names sort case aside by default, so apple lies above Zebra: a smaller y is higher on
        // screen.
        assertTrue(os.text("apple.txt").y() < os.text("Zebra.txt").y(), "by name, case aside");
        os.click("Name  ▴");
        assertTrue(os.shows("Name  ▾") && os.text("Zebra.txt").y() < os.text("apple.txt").y(), "reversed");
        os.click("Date modified");
        assertTrue(os.shows("Date modified  ▾") && os.text("apple.txt").y() < os.text("Zebra.txt").y(), "newest first");

        os.click("Search Documents").type("ZEB");
        // Search ignores case, and the item count follows the filter.
        assertTrue(os.shows("Zebra.txt") && !os.shows("apple.txt") && os.shows("1 items"));
        os.run("key ESCAPE");
        // Esc clears the search and both files return.
        assertTrue(os.shows("apple.txt") && os.shows("2 items"));
        // The server answers at most 10 requests a second: a second of game time passes, as for a player.
        os.run("tick 20").click("apple.txt").click("Open");
        // The opened note shows its body below its title.
        assertTrue(os.shows("Notes") && os.text("red").y() > os.text("apple").y(), "the note opens in Notes");
        closeWindow();

        os.click("This PC");
        assertTrue(os.shows("Local Disk (C:)") && os.shows("48 GB free of 50 GB"), os.texts::toString);
        // Desktop opens on a double click, and the Calculator shortcut inside it on another.
        os.click("Desktop").click("Desktop").click("Calculator").click("Calculator");
        assertTrue(os.shows("No calculations yet."), "a shortcut starts its app");

        // On the phone: the folder list, then Documents, whose "+" starts a note.
        os.run("tick 20", "hold phone", "use item").clickIcon("files").click("Documents");
        assertTrue(os.shows("apple.txt"));
        os.clickIcon("plus");
        // The printed payload shows the new note with id 3 and an empty title, the two notes
        // written earlier taking the ids before it.
        assertTrue(os.out.stream().anyMatch(l -> l.contains("{\"id\":3,\"title\":\"\"")), os.out::toString);
        assertTrue(os.shows("Notes") && os.shows("Title"), os.texts::toString);
    }

    @Test
    void notesAreCreatedRenamedSavedToTheServerKeptOverARestartAndDeleted() {
        start("Notes");
        assertTrue(os.shows("No notes yet. Create one with +."));
        os.clickIcon("plus");
        assertTrue(os.shows("Title") && os.shows("0 / 4000 characters"), "a new note asks for its title");
        // One tick after typing, the edit is only pending and shows Saving…; the save goes out
        // later, within the 500 ms wait.
        os.type("Groceries", "ENTER").type("milk and eggs").run("tick 1");
        assertTrue(os.shows("Saving…"));
        os.run("wait 500");
        assertTrue(os.out.stream().anyMatch(l -> l.contains("\"saved\":1") && l.contains("\"preview\":\"milk and eggs\"")), os.out::toString);
        assertTrue(os.shows("Saved") && os.shows("13 / 4000 characters"));

        // ctrl+A selects the whole title so typing replaces it, and Enter saves at once without
        // waiting for the autosave.
        os.click("Groceries").run("key ctrl+A").type("Shopping", "ENTER");
        assertTrue(os.out.stream().anyMatch(l -> l.contains("\"title\":\"Shopping\"")), "Enter saves the new title");
        assertTrue(os.shows("Shopping") && !os.shows("Groceries"));

        Path world = host.server.worldDir();
        host.stop();
        // Restarting on the same world directory shows the note lives on the server, not in client
        // memory; Os is rebuilt for the new host.
        host = TestHosts.start(world);
        os = new Os(host).run("use computer");
        start("Notes").click("Shopping");
        assertTrue(os.shows("milk and eggs"), "kept by the server");

        os.click("Delete");
        assertTrue(os.shows("Click again to delete"));
        // Deleting takes a second click on the confirmation button.
        os.click("Click again to delete");
        // The server answers with an empty note list.
        assertTrue(os.out.stream().anyMatch(l -> l.contains("{\"notes\":[]}")), os.out::toString);
        assertTrue(os.shows("No notes yet. Create one with +."));
    }

    @Test
    void settingsKeepThemeAndWallpaperInTheClientConfigAndShowTheReadOnlyPages() throws Exception {
        // The directory comes from the intranet.configDir system property, so the test reads
        // exactly the file the client wrote.
        Path file = Path.of(System.getProperty("intranet.configDir"), "intranet-client.json");
        os.clickIcon("settings", TASKBAR).click("Dark");
        assertEquals(true, config(file).get("dark").getAsBoolean());
        // The wallpaper swatch is clicked just above its label.
        os.click(os.text("Ocean").x() + 2, os.text("Ocean").y() - 10);
        assertEquals("ocean", config(file).get("wallpaper").getAsString());
        assertFalse(os.quads.contains(DESKTOP_PICTURE), "a solid colour behind the desktop");
        os.click("Light").click(os.text("Bloom").x() + 2, os.text("Bloom").y() - 10);
        // The whole file is compared, so it must hold exactly these two keys.
        assertEquals("{\"dark\":false,\"wallpaper\":\"bloom\"}", config(file).toString());
        assertTrue(os.quads.contains(DESKTOP_PICTURE), "the picture is back");

        os.click("Network");
        // The Network page names the world folder, read from the server's world directory.
        for (String s : List.of(world(), "Singleplayer world", "Players online", "intranet://", "Excellent")) {
            assertTrue(os.shows(s), s);
        }
        os.click("Time & language");
        for (String s : List.of("06:00", "Thursday, January 1, 2026", "English (US)", "Calendar mod")) {
            assertTrue(os.shows(s), s);
        }
        os.click("About");
        for (String s : List.of("Intranet OS", "Version 1.0.0", "Computer", "Steve", "10")) {
            assertTrue(os.shows(s), s);
        }
    }

    private String world() {
        return host.server.worldDir().getFileName().toString();
    }

    /**
     * Reads the whole file as one JSON object; it throws if the file is missing or is not an
     * object.
     */
    private static JsonObject config(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    @Test
    void terminalRunsEveryCommandRecallsHistoryAndCompletes() {
        // A note first, so ls, cat and sysinfo have something to list.
        writeNote("Plan", "build a boat");
        os.clickIcon("terminal", TASKBAR);
        assertTrue(os.showsRow("Welcome to Intranet OS."));
        String prompt = "Steve@intranet:~$ ";
        // Each pair is a command and the start of a line it must print; rows drops spaces, so
        // spacing in the expected text does not matter.
        String[][] runs = {
            {"help", "exit Close the terminal"},
            {"date", "Thursday, January 1, 2026 (Day 1)"},
            {"time", "06:0"},
            {"whoami", "Steve"},
            {"echo Hi there", "Hi there"},
            {"ls", "12 Plan.txt"},
            {"cat plan", "build a boat"},
            {"ping start", "Reply from start: time="},
            {"history", "8 ping start"},
            {"sysinfo", "'-----------' Notes: 1"},
            {"fortune", "A creeper never knocks."},
            {"cowsay moo", "< moo >"},
            {"coffee", "Error 418: I'm a teapot."},
            {"sudo", "Nice try. This incident will be reported."},
            {"bogus", "Unknown command: bogus. Type help for a list of commands."},
            {"apps", "files web messenger settings notes calculator terminal calendar weath"},
        };
        for (String[] r : runs) {
            os.type(r[0], "ENTER");
            // Both the echoed prompt with the command and an output line starting with the
            // expected text must be on screen.
            assertTrue(os.showsRow(prompt + r[0]) && os.rowStarts(r[1]), r[0] + ": " + os.rows());
        }
        os.type("clear", "ENTER");
        // After clear only the prompt is left; it is stripped, though rows would drop its spaces
        // anyway.
        assertEquals(List.of(prompt.strip()), os.rows(), "only the prompt is left");

        os.type("his", "TAB");
        assertTrue(os.showsRow(prompt + "history"), "completed");
        // ctrl+C discards the completed line; two UPs pass clear and recall apps.
        os.run("key ctrl+C", "key UP", "key UP");
        assertTrue(os.showsRow(prompt + "apps"), "the line before the last");
        // TAB completes calc to calculator before Enter runs it.
        os.run("key ctrl+C").type("start calc", "TAB", "ENTER");
        assertTrue(os.shows("No calculations yet."), "start calculator");
        os.clickIcon("terminal", TASKBAR).type("open about", "ENTER");
        // open prints the page's url among the host output.
        assertTrue(os.showsRow("Opening about") && os.out.stream().anyMatch(l -> l.contains("url=intranet://about")), os.out::toString);
        os.clickIcon("terminal", TASKBAR).type("exit", "ENTER");
        assertFalse(os.showsRow("Opening about"), "exit closes the window");
    }

    @Test
    void weatherShowsTheSkyItsDetailsAndTheForecastAndFollowsRain() {
        start("Weather");
        for (String s : List.of("Sunny", "Humidity", "Wind", "Chance of rain", "Altitude", "64 m", "Sunrise / sunset",
                "05:00 / 19:00", "Moon", "Full moon", "Hourly forecast", "07:00", "Next days", "Today", "Tomorrow")) {
            assertTrue(os.shows(s), s);
        }
        host.server.overworld().setRaining(true);
        // Rain set on the server must appear in the next frame without any input, once in the
        // app's hero and once in the taskbar.
        assertTrue(os.frame().texts.stream().filter(t -> t.text().equals("Rain")).count() == 2, "hero and taskbar");
    }
}
