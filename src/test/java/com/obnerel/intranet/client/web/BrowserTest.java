/*
 * Drives the browser window of the example desktop: tabs, the address bar and history, form
 * actions, a reel page, error pages, the saved theme and the terminal. A one-time setup registers
 * two test pages and their actions under the browsertest namespace. Every test starts a fresh host
 * and opens the browser from the taskbar's web icon, then reads frames and sends clicks and keys
 * through Desk. The outgoing payloads kept in Desk.out let a test check which page request was
 * sent.
 */
package com.obnerel.intranet.client.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.obnerel.intranet.TestHosts;
import com.obnerel.intranet.api.ActionResult;
import com.obnerel.intranet.api.IntranetApi;
import com.obnerel.intranet.api.Page;
import com.obnerel.intranet.api.PageText;
import com.obnerel.intranet.example.Host;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The browser, opened from the taskbar of the example's desktop, on the built-in pages and two test pages. */
class BrowserTest {
    /**
     * Counts how often the reel's claim action runs; it is never reset, so the reel test's check
     * for exactly 1 holds only while that test is the only one that opens the reel.
     */
    private static final AtomicInteger CLAIMS = new AtomicInteger();
    private Host host;
    private Desk desk;

    /** A form page and a reel page, as an addon registers them. */
    @BeforeAll
    static void pages() {
        ResourceLocation form = ResourceLocation.fromNamespaceAndPath("browsertest", "form");
        // The number field starts at 2 with a range of 1 to 9; its Order button runs the order
        // action and adds kind=cake to the values the form sends.
        IntranetApi.registerPage(form, r -> Page.builder(lit("Order form"))
                .link(lit("Read about the intranet"), "intranet://about")
                .notice(lit("Orders close at noon"), "warning")
                .input("name", lit("Your name"), "")
                .number("qty", lit("Quantity"), 2, 1, 9, lit("Order"), "order", Map.of("kind", "cake"))
                .build());
        // Each value falls back to "?" when the parameter is missing, so the notice shows exactly
        // which form values reached the action.
        IntranetApi.registerAction(form, "order", r -> ActionResult.message(
                lit("Ordered " + r.param("qty", "?") + " " + r.param("kind", "?") + " for " + r.param("name", "?")), "success"));
        ResourceLocation reel = ResourceLocation.fromNamespaceAndPath("browsertest", "reel");
        // The fifth entry repeats the first; the fourth, Amethyst, is the only one given a colour.
        List<Page.ReelEntry> entries = List.of(new Page.ReelEntry(new ItemStack(Items.PISTON), lit("Piston"), null, 0),
                new Page.ReelEntry(new ItemStack(Items.IRON_BLOCK), lit("Iron"), null, 1),
                new Page.ReelEntry(new ItemStack(Items.BLAST_FURNACE), lit("Furnace"), null, 2),
                new Page.ReelEntry(new ItemStack(Items.AMETHYST_BLOCK), lit("Amethyst"), "#8764B8", 3),
                new Page.ReelEntry(new ItemStack(Items.PISTON), lit("Piston"), null, 0));
        IntranetApi.registerPage(reel, r -> Page.builder(lit("Lucky wheel"))
                .reel(new Page.Reel(entries, 3, 1000, "browsertest-reel", null, "claim", Map.of("prize", "amethyst")))
                .build());
        // Counts each run of the claim action before answering, so a repeated claim would show up
        // as a count above 1.
        IntranetApi.registerAction(reel, "claim", r -> {
            CLAIMS.incrementAndGet();
            return ActionResult.message(lit("You won " + r.param("prize", "?")), "success");
        });
    }

    @BeforeEach
    void open() {
        host = TestHosts.start();
        // Each test begins inside a browser window that has just been opened from the taskbar's
        // web icon.
        desk = new Desk(host).icon("web");
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void opensOnTheStartPageAndKeepsTabs() {
        List<String> start = desk.texts();
        // The start page lists a search link and tiles for both shops and the about page.
        assertTrue(start.containsAll(List.of("Start", "Search the intranet", "AE2 Shop", "Create Shop", "About")), start::toString);
        desk.click("AE2 Shop");
        assertTrue(desk.shows("Departments"));
        // Ctrl+T opens a second tab, where the typed domain loads the Create shop.
        desk.key("ctrl+T").type("brassandcogs.com").key("ENTER");
        // The plus icon opens a third tab, which loads the about page, so three tabs are open
        // before the checks.
        desk.icon("plus");
        desk.type("about").key("ENTER");
        assertTrue(desk.texts().containsAll(List.of("AE2 Shop", "Create Shop", "About Intranet")), desk.texts()::toString);
        desk.key("ctrl+TAB");                                   // wraps from the third tab to the first
        assertTrue(desk.shows("Departments"));
        desk.click("Create Shop");                               // its tab
        assertTrue(desk.shows("brassandcogs.com"));
        desk.key("ctrl+W");                                      // closes it: the next tab moves in
        assertTrue(desk.shows("About Intranet"));
        assertFalse(desk.shows("Create Shop"));
        desk.key("ctrl+W").key("ctrl+W");                        // the last tab closes the window
        // With no tab left the browser window has closed, so the star icon it drew no longer
        // appears anywhere in the frame.
        assertFalse(desk.draws("intranet:textures/gui/icons/star.png"));
    }

    @Test
    void addressBarTakesDomainsUrlsAndTextAndHistoryMoves() {
        desk.go("mestore.com");
        assertTrue(desk.shows("mestore.com") && desk.shows("Departments"));
        // The scheme, the www prefix and the capital letters are dropped: the bar shows
        // mestore.com/gruppe/cables.
        desk.go("https://www.MESTORE.com/gruppe/cables");
        assertTrue(desk.shows("mestore.com/gruppe/cables"));
        desk.go("intranet://browsertest/form");
        assertTrue(desk.texts().containsAll(List.of("intranet://", "browsertest/form", "Order form")));
        desk.go("fluix cables");
        // Text that is not an address becomes a search, with the space encoded as +.
        assertTrue(desk.shows("intranet.home/search?q=fluix+cables"), desk.texts()::toString);
        host.run("tick 20");                                        // a second later: the server takes 10 requests a second
        // History at this point holds the shop, its cables page, the form and the search; two
        // steps back lands on the cables page.
        desk.icon("back").icon("back");
        assertTrue(desk.texts().containsAll(List.of("mestore.com/gruppe/cables", "item.ae2.fluix_glass_cable")));
        desk.icon("forward");
        assertTrue(desk.shows("Order form"));
        desk.key("F5");
        // F5 reloads by sending the page request for the current address again, which shows up
        // among the payloads that key press printed.
        assertTrue(desk.out.stream().anyMatch(l -> l.startsWith("-> intranet:page") && l.contains("url=intranet://browsertest/form")), desk.out::toString);
        desk.icon("home");
        assertTrue(desk.shows("Search the intranet"));
        // Going home after stepping back recorded the start page after the form, so one step back
        // returns to the form.
        desk.icon("back");
        assertTrue(desk.shows("Order form"));
    }

    @Test
    void formFieldsGoWithTheActionAndItsNoticeShows() {
        desk.go("intranet://browsertest/form");
        assertTrue(desk.texts().containsAll(List.of("Orders close at noon", "Quantity", "2")));
        desk.click("Your name").type("Steve");
        // Raises the quantity from 2 to 3, the value the action's notice then echoes.
        desk.click("+");
        desk.click("Order");                                      // the notice echoes the params the action got
        assertTrue(desk.shows("Ordered 3 cake for Steve"));
        desk.later(8100);                                         // a notice stays 8 s
        assertFalse(desk.shows("Ordered 3 cake for Steve"));
        desk.click("Read about the intranet");
        assertTrue(desk.shows("About Intranet"));
    }

    @Test
    void searchPageListsPagesAndOpensAResult() {
        desk.click("Search the intranet").type("intranet").key("ENTER");
        List<String> found = desk.texts();
        assertTrue(found.contains("intranet.home/search?q=intranet") && found.contains("About Intranet"), found::toString);
        assertTrue(found.stream().anyMatch(t -> t.matches("\\d+ results for \"intranet\"")), found::toString);
        int[] title = desk.all("About Intranet").get(0);            // the title; its first text says the same
        // The first occurrence is the result title, whereas click(String) would pick the last one
        // drawn; the +1 and +2 offsets are the same ones click(String) adds to a text's corner.
        desk.click(title[0] + 1, title[1] + 2);
        assertTrue(desk.shows("intranet.home/about"));
    }

    @Test
    void reelSpinsToTheWinnerAndRunsItsDoneActionOnce() throws InterruptedException {
        desk.go("intranet://browsertest/reel");
        assertTrue(desk.texts().contains("Iron"));                  // the cards roll in
        // Real time is slept here, not moved with Desk.later, so the reel animation can run in
        // full before the next frame is drawn.
        Thread.sleep(2600);                                         // the spin (1 s) and the 1.5 s hold
        desk.screen();
        assertTrue(desk.texts().contains("You won amethyst"), desk.texts()::toString);
        List<String> sounds = host.client.getSoundManager().played().stream().map(s -> s.getLocation().toString()).toList();
        // Both sounds were played while the reel stopped on its winner.
        assertTrue(sounds.contains("minecraft:entity.player.levelup") && sounds.contains("minecraft:block.amethyst_block.chime"), sounds::toString);
        desk.screen();
        desk.go("intranet://browsertest/reel");                     // reopened: no second spin or claim
        desk.screen();
        // Reopening the page must not start a second spin, so the claim action has run just once.
        assertEquals(1, CLAIMS.get());
    }

    @Test
    void notFoundAndSilentServerGiveErrorPagesAndRetryLoads() {
        desk.go("intranet://nowhere/at/all");
        assertTrue(desk.texts().containsAll(List.of("Page not found", "intranet://nowhere/at/all")), desk.texts()::toString);
        desk.go("mestore.com");
        // The player is moved out of the computer's reach before the reload, so that request gets
        // no answer and, after the clock is moved past the timeout, ends on the error page.
        host.run("tp 20 64 0.5");                                   // out of the computer's reach: no answer
        desk.key("F5");
        // The player steps back into reach so that Try again can load the page.
        host.run("tp 1.5 64 0.5");
        desk.later(5100);
        assertTrue(desk.texts().containsAll(List.of("This page can't be shown", "The page took too long to answer.", "mestore.com")));
        desk.click("Try again");
        assertTrue(desk.shows("Departments"));
    }

    @Test
    void themeToggleIsKeptAcrossRestarts() throws Exception {
        // The sun icon is drawn while the dark theme is on, so its presence gives the current
        // setting.
        boolean dark = desk.draws("intranet:textures/gui/icons/sun.png");
        desk.icon(dark ? "sun" : "moon");
        assertTrue(Files.readString(FMLPaths.CONFIGDIR.get().resolve("intranet-client.json")).contains("\"dark\": " + !dark));
        host.stop();
        Field loaded = SiteThemes.class.getDeclaredField("dark");    // a new client session reads the file again
        loaded.setAccessible(true);
        // Clearing the cached static value makes SiteThemes read the setting from
        // intranet-client.json again, as a new client session would.
        loaded.set(null, null);
        // The host restarts on the same world, taken from the intranet.world system property.
        host = TestHosts.start(Path.of(System.getProperty("intranet.world")));
        desk = new Desk(host).icon("web");
        assertTrue(desk.draws("intranet:textures/gui/icons/" + (dark ? "moon" : "sun") + ".png"));
        // Toggling back leaves the saved setting as the test found it.
        desk.icon(dark ? "moon" : "sun");
    }

    @Test
    void terminalOpensAndPingsSites() {
        // Ctrl+W closes the browser's only tab and with it the window, so the terminal opens on a
        // clear desktop.
        desk.key("ctrl+W");
        desk.icon("terminal").type("ping mestore.com").key("ENTER").type("ping nowhere.net").key("ENTER");
        List<String> lines = desk.lines();
        assertTrue(lines.containsAll(List.of("Pinging mestore.com:", "Unknown host: nowhere.net")), lines::toString);
        // Four reply lines come from pinging the known site; the unknown host gets only its error
        // line.
        assertEquals(4, lines.stream().filter(l -> l.matches("Reply from mestore\\.com: time=\\d+ ms")).count());
        desk.type("open mestore.com/gruppe/devices").key("ENTER");
        assertTrue(desk.texts().containsAll(List.of("mestore.com/gruppe/devices", "Devices")));
    }

    private static PageText lit(String text) {
        return PageText.literal(text);
    }
}
