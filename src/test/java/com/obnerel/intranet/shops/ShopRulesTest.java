/*
 * Checks the rules the shop sites share against a started test host. It covers when the shops are
 * offered at all, how department and search lists page and keep their query keys in page links,
 * how a missing or too large purchase quantity is treated, how the world's server config file
 * changes shop settings, and when the calendar bridge gives a date. Each test gets a fresh host, a
 * browser on it and the START balance. Process-wide state that a test changes (mod list, shop
 * table, a system property, a static flag) is put back in stop or in a finally block.
 */
package com.obnerel.intranet.shops;

import static com.obnerel.intranet.shops.Browser.blocks;
import static com.obnerel.intranet.shops.Browser.field;
import static com.obnerel.intranet.shops.Browser.page;
import static com.obnerel.intranet.shops.ShopJobsTest.START;
import static com.obnerel.intranet.shops.ShopJobsTest.products;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.JsonObject;
import com.obnerel.intranet.TestHosts;
import com.obnerel.intranet.compat.CalendarBridge;
import com.obnerel.intranet.example.Host;
import com.obnerel.money.api.MoneyAPI;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.neoforged.fml.ModList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the five shops share (opening, paging, quantities), the shop config file and the calendar bridge. */
class ShopRulesTest {
    /**
     * The mod ids loaded for the run; kept so stop can restore them after a test loads another
     * set.
     */
    private String[] mods;
    private static final String[] SITES = {"mekanism", "ae2", "create", "mi", "solarflux"};

    private Host host;
    private Browser web;

    @BeforeEach
    void start() {
        host = TestHosts.start();
        // split throws a NullPointerException if the intranet.mods property is not set, so the run
        // must provide it.
        mods = System.getProperty("intranet.mods").split(",");
        // A known balance lets purchase totals be checked as START minus the cost.
        MoneyAPI.setBalance(host.player.getUUID(), START);
        web = new Browser(host);
    }

    @AfterEach
    void stop() {
        // The mod list outlives the host, so it is restored before the host stops.
        ModList.setLoaded(mods);
        host.stop();
    }

    @Test
    void shopsCloseWithoutMoneyAndWhileDataCenterIsPresent() {
        // Two setups that must close the shops: the full list without "money", and the full list
        // plus the data center mod.
        List<String> withoutMoney = new ArrayList<>(List.of(mods));
        withoutMoney.remove("money");
        List<String> withDataCenter = new ArrayList<>(List.of(mods));
        withDataCenter.add(Shops.DATACENTER);
        for (List<String> loaded : List.of(withoutMoney, withDataCenter)) {
            ModList.setLoaded(loaded.toArray(String[]::new));
            for (String site : SITES) {
                assertEquals("Page not found", title("intranet://" + site), loaded::toString);
                assertEquals("Page not found", title("intranet://" + site + "/gruppe/components"), loaded::toString);
            }
            assertTrue(web.tiles().stream().noneMatch(u -> List.of(SITES).contains(u.substring("intranet://".length()))), loaded::toString);
        }
        // With the normal set back, all five tiles reappear.
        ModList.setLoaded(mods);
        assertTrue(web.tiles().containsAll(List.of("intranet://mekanism", "intranet://ae2", "intranet://create", "intranet://mi",
                "intranet://solarflux")));
    }

    @Test
    void departmentAndSearchPageBy24AndKeepFilterQueryAndKeysInPageLinks() {
        List<MekanismShop.Article> table = new ArrayList<>();
        // 29 articles, the first 27 BASIC and the last two ELITE, so an unfiltered list spans
        // pages of 24 and 5.
        for (int i = 0; i < 29; i++) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("intranet_test", "paging_" + i);
            // The item registry outlives the host, so ids already there from an earlier run are
            // not registered again.
            if (!BuiltInRegistries.ITEM.containsKey(id)) Registry.register(BuiltInRegistries.ITEM, id, new Item(new Item.Properties()));
            table.add(new MekanismShop.Article(id, 100, i < 27 ? MekanismShop.Tier.BASIC : MekanismShop.Tier.ELITE,
                    MekanismShop.Category.MACHINES));
        }
        // The finally block hands null back so later tests see the normal article table.
        MekanismShop.useForTest(table, null);
        try {
            String group = "intranet://mekanism/gruppe/machines";
            JsonObject page = page(web.load(group));
            assertEquals(24, products(page).size());
            assertEquals(List.of(group + "?seite=1", group + "?seite=2"), field(pages(page), "url"));
            // Page 1 holds indexes 0 to 23, so page 2 starts with paging_24.
            assertEquals("intranet_test:paging_24", products(page(web.load(group + "?seite=2"))).get(0));
            // seite=9 is past both pages and gives page 2 with 29 - 24 = 5 articles.
            assertEquals(5, products(page(web.load(group + "?seite=9"))).size(), "past the end is the last page");
            assertEquals(24, products(page(web.load(group + "?seite=x"))).size(), "garbage is page 1");
            // stufe=basic leaves 27 articles, so page 2 holds 27 - 24 = 3; the filter key stays
            // ahead of seite in the links.
            page = page(web.load(group + "?stufe=basic&seite=2"));
            assertEquals(3, products(page).size());
            assertEquals(Arrays.asList(null, "true"), field(pages(page), "active"));
            assertEquals(group + "?stufe=basic&seite=1", field(pages(page), "url").get(0));

            page = page(web.load("intranet://mekanism/suche?q=Paging&mi=steel_casing&seite=2"));
            assertEquals(5, products(page).size());
            // Search links put seite first, then q and mi in request order.
            assertEquals("intranet://mekanism/suche?seite=1&q=Paging&mi=steel_casing", field(pages(page), "url").get(0));
        } finally {
            MekanismShop.useForTest(null, null);
        }
    }

    @Test
    void buyWithoutQuantityTakesOneAndAboveTheCapTakes64() {
        String url = "intranet://mekanism/artikel/mekanism/steel_casing";
        // No quantity buys one at $5.00; "100" is capped at 64, so 64 × $5.00 = $320.00.
        assertEquals("success: Bought 1\u00d7 item.mekanism.steel_casing for $5.00.", Browser.notice(web.buy(url, "mekanism:steel_casing", null)));
        assertEquals("success: Bought 64\u00d7 item.mekanism.steel_casing for $320.00.", Browser.notice(web.buy(url, "mekanism:steel_casing", "100")));
        // The balance is in cents: 65 items at 500 each, held as a stack of 64 and one of 1.
        assertEquals(List.of("balance " + (START - 65 * 500), "item 64 mekanism:steel_casing", "item 1 mekanism:steel_casing"),
                host.run("inv"));
    }

    @Test
    void serverConfigIsReadFromTheWorldsServerconfigWithItsRanges() throws Exception {
        // A new host must start on a world whose serverconfig folder already holds the file.
        host.stop();
        Path world = Files.createTempDirectory(TestHosts.ROOT, "world");
        Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(world.resolve("serverconfig/intranet-server.toml"), """
                [shops]
                ae2Site = false
                mekanismFactorBasic = 5000.0
                createPricePerFE = -1.0
                solarfluxFactorEarly = 2.0
                """);
        host = TestHosts.start(world);
        web = new Browser(host);
        assertEquals("Page not found", title("intranet://ae2"));
        assertTrue(web.load("intranet://mekanism/artikel/mekanism/steel_casing").page().contains("\"value\":\"$5,000.00\""));
        // The -1.0 written above is read back as 0.0.
        assertEquals(0.0, ShopConfig.CREATE_PRICE_PER_FE.get());
        assertTrue(web.load("intranet://create/artikel/createaddition/alternator").page().contains("\"value\":\"$94.35\""));
        assertTrue(web.load("intranet://solarflux/artikel/solarflux/mirror").page().contains("\"value\":\"$2.00\""));
    }

    @Test
    void calendarBridgeGivesTycoonCalendarsDateAndNullWhenAbsentOrBroken() throws Exception {
        ServerLevel level = host.server.overworld();
        // Three days of 24000 ticks plus 500 puts the level in its fourth day.
        level.setDayTime(3 * 24000L + 500);
        String start = System.getProperty("tycooncalendar.start");
        try {
            assertEquals(LocalDate.of(2026, 1, 4), CalendarBridge.today(level));
            ModList.setLoaded(List.of(mods).stream().filter(m -> !m.equals("tycooncalendar")).toArray(String[]::new));
            assertNull(CalendarBridge.today(level));
            ModList.setLoaded(mods);
            // With the mod back but an unparsable start property, the bridge gives null and sets
            // its broken flag.
            System.setProperty("tycooncalendar.start", "not a date");
            assertNull(CalendarBridge.today(level));
            System.clearProperty("tycooncalendar.start");
            assertNull(CalendarBridge.today(level), "stays off after the first failure");
        } finally {
            if (start == null) System.clearProperty("tycooncalendar.start");
            else System.setProperty("tycooncalendar.start", start);
            // The flag lasts for the JVM; other tests in it need the calendar back.
            Field broken = CalendarBridge.class.getDeclaredField("broken");
            broken.setAccessible(true);
            // broken is static, hence the null target.
            broken.setBoolean(null, false);
        }
    }

    private String title(String url) {
        return Browser.title(web.load(url));
    }

    /** The page chips: the last chip row. */
    private static JsonObject pages(JsonObject page) {
        // The paging chips are the last chip row; get throws if the page has none.
        List<JsonObject> chips = blocks(page, "chips");
        return chips.get(chips.size() - 1);
    }
}
