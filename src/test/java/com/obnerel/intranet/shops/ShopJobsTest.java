/*
 * Runs every parameterized test once per Site constant, each constant holding one shop's expected
 * pages, counts and prices at the default config. Pages and buys go through Browser, and money is
 * checked through MoneyAPI. The inventory is checked with the host's "inv" command, which lists
 * the balance and then the items. Prices are compared as strings formatted by usd, so a wrong
 * cents value or format shows up directly. Tests may change config values, since each one starts
 * on a fresh host with the balance reset to START.
 */
package com.obnerel.intranet.shops;

import static com.obnerel.intranet.shops.Browser.blocks;
import static com.obnerel.intranet.shops.Browser.field;
import static com.obnerel.intranet.shops.Browser.notice;
import static com.obnerel.intranet.shops.Browser.page;
import static com.obnerel.intranet.shops.Browser.title;
import static com.obnerel.intranet.shops.Browser.types;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonObject;
import com.obnerel.intranet.TestHosts;
import com.obnerel.intranet.example.Host;
import com.obnerel.intranet.network.PagePayload;
import com.obnerel.money.api.MoneyAPI;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** Each shop's own jobs through the page protocol, on the example's host and the bundled price tables. */
class ShopJobsTest {
    /**
     * 100,000,000 cents, which the shop header shows as "$1,000,000.00".
     */
    static final long START = 100_000_000L;

    /** A shop and what its table gives at the default config. Prices are worked out by hand from the table. */
    enum Site {
        /**
         * Arguments follow the constructor order. Everything after priceWithoutFloor goes into
         * extras, which are substrings the article page must contain.
         */
        MEKANISM("mekanism", "mekashop.com", "machines", "elite", 3, 1, "cable", "mi", "mekanism:steel_casing",
                "mekanism:enrichment_chamber", 1700, ShopConfig.MEKANISM_SITE,
                ShopConfig.MEKANISM_FACTOR_BASIC, 2.0, "$34.00", null, null,
                "{\"type\":\"item\",\"item\":{\"id\":\"mekanism:enrichment_chamber\"", "\"value\":\"Mekanism\""),
        AE2("ae2", "mestore.com", "storage", "advanced", 2, 1, "cable", "ai", "ae2:controller",
                "ae2:controller", 3430, ShopConfig.AE2_SITE,
                ShopConfig.AE2_FACTOR_NETWORK, 3.0, "$64.30", null, null,
                "{\"type\":\"item\",\"item\":{\"id\":\"ae2:controller\"", "\"value\":\"Applied Energistics 2\""),
        /**
         * CREATE's unit price is 350,000 cents, which usd prints as "$3,500.00".
         */
        CREATE("create", "brassandcogs.com", "kinetics", "brass", 3, 1, "mechanical", "ai", "createaddition:alternator",
                "createaddition:alternator", 350_000, ShopConfig.CREATE_SITE,
                ShopConfig.CREATE_FACTOR_ELECTRIC, 6.0, "$184.35", ShopConfig.CREATE_PRICE_PER_FE, "$94.35",
                "\"translate\":\"intranet.shop.create_desc.createaddition.alternator\"",
                "create_spec_fe_out_value\",\"with\":[\"100\"]", "create_power_price_value\",\"with\":[\"$35.00\"]",
                "create_similar", "\"url\":\"intranet://create/artikel/create/precision_mechanism\""),
        MI("mi", "mi-supply.com", "energy", "mv", 3, 1, "macerator", "ii", "modern_industrialization:motor",
                "modern_industrialization:steam_turbine", 112_000, ShopConfig.MI_SITE,
                ShopConfig.MI_FACTOR_LV, 3.0, "$51.00", ShopConfig.MI_PRICE_PER_FE, "$25.50",
                "\"pictures\":[{\"texture\":\"modern_industrialization:textures/item/steam_turbine.png\"",
                "mi_val_power\",\"with\":[\"32\",\"32\"]", "mi_gen_note\",\"with\":[\"$35.00\",\"$1,120.00\"]",
                "mi_related", "\"url\":\"intranet://mi/artikel/modern_industrialization/tin_cable\""),
        SOLARFLUX("solarflux", "sunflux.com", "panels", "mid", 3, 2, "cell", "si", "solarflux:mirror",
                "solarflux:sp_2", 28_000, ShopConfig.SOLARFLUX_SITE,
                ShopConfig.SOLARFLUX_FACTOR_MID, 3.0, "$25.00", ShopConfig.SOLARFLUX_PRICE_PER_FE, "$19.00",
                "solarflux_details\"", "solarflux_capacity\"", "\"with\":[\"125,000\"]",
                "solarflux_power_note\",\"with\":[\"$35.00\"]", "solarflux_related");

        final String site;
        final String domain;
        final String department;
        final String tier;
        /**
         * How many products the department page lists, and how many remain after filtering by
         * tier.
         */
        final int inDepartment;
        final int inTier;
        /**
         * Searching this term must give exactly two hits, each of whose id contains it.
         */
        final String query;
        /**
         * The search parameter that, given keyId's path, must find that one item alone.
         */
        final String keyParam;
        final String keyId;
        final String article;
        /**
         * The article's unit price at the default config, in cents.
         */
        final long cents;
        final ModConfigSpec.BooleanValue toggle;
        final ModConfigSpec.DoubleValue factor;
        final double factorValue;
        final String priceAfterFactor;
        /**
         * Null for shops without a per-FE price setting; the live-price test then skips that step.
         */
        final ModConfigSpec.DoubleValue perFe;
        /**
         * The price shown once perFe is set to 0.
         */
        final String priceWithoutFloor;
        final String[] extras;

        Site(String site, String domain, String department, String tier, int inDepartment, int inTier, String query,
                String keyParam, String keyId, String article, long cents, ModConfigSpec.BooleanValue toggle,
                ModConfigSpec.DoubleValue factor, double factorValue, String priceAfterFactor,
                ModConfigSpec.DoubleValue perFe, String priceWithoutFloor, String... extras) {
            this.site = site;
            this.domain = domain;
            this.department = department;
            this.tier = tier;
            this.inDepartment = inDepartment;
            this.inTier = inTier;
            this.query = query;
            this.keyParam = keyParam;
            this.keyId = keyId;
            this.article = article;
            this.cents = cents;
            this.toggle = toggle;
            this.factor = factor;
            this.factorValue = factorValue;
            this.priceAfterFactor = priceAfterFactor;
            this.perFe = perFe;
            this.priceWithoutFloor = priceWithoutFloor;
            this.extras = extras;
        }

        String url() {
            return "intranet://" + site;
        }

        String articleUrl() {
            return url() + "/artikel/" + article.replace(':', '/');
        }

        ResourceLocation id() {
            return ResourceLocation.parse(article);
        }
    }

    private Host host;
    private Browser web;

    @BeforeEach
    void start() {
        host = TestHosts.start();
        // The ledger outlives a host; every test starts from TestHosts' money.start.
        MoneyAPI.setBalance(host.player.getUUID(), START);
        web = new Browser(host);
    }

    @AfterEach
    void stop() {
        // Unloading the server config also puts every value set in a test back to its default.
        host.stop();
    }

    @ParameterizedTest
    @EnumSource(Site.class)
    void browseShowsHeaderBannerDepartmentsAndPopularAndTheSiteOnStartAndSearch(Site s) {
        // A plain web domain is expected to answer with the site's intranet url.
        PagePayload p = web.load("https://www." + s.domain);
        assertEquals(s.url(), p.url());
        JsonObject page = page(p);
        // The exact block order of a shop front page.
        assertEquals(List.of("header", "banner", "heading", "cards", "heading", "cards", "text"), types(page));
        JsonObject header = blocks(page, "header").get(0);
        // The header search points at the site's own search page with an empty query.
        assertEquals(s.url() + "/suche?q=", header.getAsJsonObject("search").get("url").getAsString());
        assertEquals("$1,000,000.00", header.get("right").getAsString());
        assertTrue(blocks(page, "banner").get(0).has("search"));
        List<JsonObject> cards = blocks(page, "cards");
        // The first card row holds the departments, and must include this shop's department.
        assertTrue(field(cards.get(0), "url").contains(s.url() + "/gruppe/" + s.department), p::page);
        // The second card row holds popular articles, all of which link to article pages.
        assertTrue(field(cards.get(1), "url").stream().allMatch(u -> u.startsWith(s.url() + "/artikel/")), p::page);
        assertTrue(web.tiles().contains(s.url()));
        assertTrue(web.searchEntries().contains(s.url()));
    }

    @ParameterizedTest
    @EnumSource(Site.class)
    void departmentListsItsArticlesWithTierChipsAndFilters(Site s) {
        String url = s.url() + "/gruppe/" + s.department;
        JsonObject page = page(web.load(url));
        List<JsonObject> chips = blocks(page, "chips");
        // The first chip row is the departments and the second is the tiers.
        assertEquals(2, chips.size(), "departments and tiers");
        int current = field(chips.get(0), "url").indexOf(url);
        // The chip for the department being viewed is marked active.
        assertEquals("true", field(chips.get(0), "active").get(current));
        assertTrue(field(chips.get(1), "url").contains(url + "?stufe=" + s.tier));
        // The quantity field allows at most 64.
        assertEquals(64, blocks(page, "number").get(0).get("max").getAsInt());
        assertEquals(s.inDepartment, products(page).size());

        // The tier filter narrows the list and marks its own chip active.
        page = page(web.load(url + "?stufe=" + s.tier));
        JsonObject tiers = blocks(page, "chips").get(1);
        assertEquals("true", field(tiers, "active").get(field(tiers, "url").indexOf(url + "?stufe=" + s.tier)));
        assertEquals(s.inTier, products(page).size());
    }

    @ParameterizedTest
    @EnumSource(Site.class)
    void searchFindsByIdPathAndByTranslationKeyParam(Site s) {
        JsonObject page = page(web.load(s.url() + "/suche?q=" + s.query));
        List<String> hits = products(page);
        assertEquals(2, hits.size(), page::toString);
        assertTrue(hits.stream().allMatch(id -> id.contains(s.query)), hits::toString);
        assertEquals(s.query, blocks(page, "header").get(0).getAsJsonObject("search").get("query").getAsString());

        ResourceLocation key = ResourceLocation.parse(s.keyId);
        // For example, "/suche?mi=steel_casing" must find only "mekanism:steel_casing".
        assertEquals(List.of(s.keyId), products(page(web.load(s.url() + "/suche?" + s.keyParam + "=" + key.getPath()))));
    }

    @ParameterizedTest
    @EnumSource(Site.class)
    void articleShowsPriceQuantityBuyAndTheShopsOwnExtras(Site s) {
        PagePayload p = web.load(s.articleUrl());
        JsonObject page = page(p);
        // MEKANISM's 1700 cents must appear as "$17.00".
        assertTrue(p.page().contains("\"value\":\"" + usd(s.cents) + "\""), p::page);
        JsonObject qty = blocks(page, "number").get(0);
        assertEquals("buy", qty.getAsJsonObject("button").get("action").getAsString());
        assertEquals(s.article, qty.getAsJsonObject("button").getAsJsonObject("params").get("id").getAsString());
        for (String extra : s.extras) assertTrue(p.page().contains(extra), () -> extra + " in " + p.page());
    }

    @ParameterizedTest
    @EnumSource(Site.class)
    void buyChargesMoneyDeliversTheItemsAndReloadsWithTheSuccessNotice(Site s) {
        PagePayload p = web.buy(s.articleUrl(), s.article, "2");
        // Two units double the price: 2 × 1700 = 3400 cents gives "$34.00" for MEKANISM.
        assertEquals("success: Bought 2\u00d7 " + s.id().toLanguageKey("item") + " for " + usd(2 * s.cents) + ".", notice(p));
        // A successful buy reloads the article page rather than answering with a notice alone.
        assertEquals(s.articleUrl(), p.url());
        assertFalse(blocks(page(p), "number").isEmpty(), "the article page again");
        // The balance drops by exactly the charge, and the two items arrive.
        assertEquals(List.of("balance " + (START - 2 * s.cents), "item 2 " + s.article), host.run("inv"));
    }

    @ParameterizedTest
    @EnumSource(Site.class)
    void refusedBuysAnswerWithTheirNoticeAndTakeNothing(Site s) {
        String url = s.articleUrl();
        // Quantity 0 is outside 1 to 64.
        refused("error: Invalid quantity (1 to 64).", web.buy(url, s.article, "0"), START);
        // An id that the shop does not sell is refused.
        refused("error: This item is no longer offered - reload the page.", web.buy(url, "minecraft:iron_block", "1"), START);
        // One cent less than the price of two units.
        MoneyAPI.setBalance(host.player.getUUID(), 2 * s.cents - 1);
        refused("error: Not enough money: this costs " + usd(2 * s.cents) + ".", web.buy(url, s.article, "2"), 2 * s.cents - 1);
        assertEquals(List.of("balance " + (2 * s.cents - 1)), host.run("inv"), "nothing handed out");

        List<ItemStack> items = host.player.getInventory().items;
        // Slots 1 and up are filled with full iron stacks, so only slot 0 can take the item.
        for (int i = 1; i < items.size(); i++) items.set(i, new ItemStack(Items.IRON_BLOCK, 64));
        // With 60 of the article in slot 0 and a stack size of 64, there is room for exactly 4, so
        // ordering 5 is refused.
        items.set(0, new ItemStack(BuiltInRegistries.ITEM.get(s.id()), 60));
        MoneyAPI.setBalance(host.player.getUUID(), START);
        refused("error: Your inventory only has room for 4. Order fewer or make room.", web.buy(url, s.article, "5"), START);
        // The refused order leaves slot 0 and the filler stacks untouched.
        assertEquals(60, items.get(0).getCount());
        assertTrue(items.stream().skip(1).allMatch(i -> i.is(Items.IRON_BLOCK) && i.getCount() == 64));
    }

    @ParameterizedTest
    @EnumSource(Site.class)
    void tierFactorAndPricePerFeChangePricesLive(Site s) {
        if (s.perFe != null) {
            // Setting perFe to 0 removes the per-FE part of the price.
            s.perFe.set(0.0);
            assertTrue(web.load(s.articleUrl()).page().contains("\"value\":\"" + s.priceWithoutFloor + "\""));
        }
        // The tier factor applies on the next page load, without a restart.
        s.factor.set(s.factorValue);
        assertTrue(web.load(s.articleUrl()).page().contains("\"value\":\"" + s.priceAfterFactor + "\""));
    }

    @ParameterizedTest
    @EnumSource(Site.class)
    void configToggleTakesTheSiteTileAndSearchEntryAwayAndStopsSales(Site s) {
        // Turning the site off should hide its pages, tile and search entry, and refuse sales.
        s.toggle.set(false);
        assertEquals("Page not found", title(web.load(s.articleUrl())));
        assertEquals("Page not found", title(web.load("https://" + s.domain)));
        assertFalse(web.tiles().contains(s.url()));
        assertFalse(web.searchEntries().contains(s.url()));
        // Even a buy sent to the old article url is refused and charges nothing.
        refused("error: This item is no longer offered - reload the page.", web.buy(s.articleUrl(), s.article, "1"), START);
        for (Site other : Site.values()) {
            // Only the switched-off site disappears; every other shop keeps its tile.
            if (other != s) assertTrue(web.tiles().contains(other.url()), other.site);
        }
    }

    private void refused(String notice, PagePayload p, long balance) {
        assertEquals(notice, notice(p));
        // A refused buy answers with the notice only and an empty page, so the client keeps the
        // page it has.
        assertEquals("", p.page(), "a message only, no reload");
        // The balance must be exactly what it was before the request.
        assertEquals(balance, MoneyAPI.balance(host.player));
    }

    static List<String> products(JsonObject page) {
        List<JsonObject> list = blocks(page, "products");
        // Product ids from the first products block, or an empty list when the page has none.
        return list.isEmpty() ? List.of() : field(list.get(0), "item.id");
    }

    /** Cents as the shops print them, worked out here rather than with ShopUtil. */
    static String usd(long cents) {
        // Whole dollars with US grouping, then cents padded to two digits: 350000 gives
        // "$3,500.00", and 5 gives "$0.05".
        return String.format(java.util.Locale.US, "$%,d.%02d", cents / 100, cents % 100);
    }
}
