/*
 * Serves a shop for the solarflux item namespace inside the intranet: register() binds four page
 * handlers, one buy action on three of those pages, and a home tile and search entry. Each page
 * handler reads article, category, tier, price and spec data from SolarfluxShop and builds a Page
 * through start(), which every page uses first for the shared header. Department and search pages
 * share productList for paging and buy buttons, while the article page adds facts from techFacts
 * and a text from description. Every buy button posts ACTION_BUY with SolarfluxShop.buyParams, and
 * buy turns the shop's outcome into a reload or an error message.
 */
package com.obnerel.intranet.shops;

import com.obnerel.intranet.Intranet;
import com.obnerel.intranet.api.ActionResult;
import com.obnerel.intranet.api.IntranetApi;
import com.obnerel.intranet.api.Page;
import com.obnerel.intranet.api.PageRequest;
import com.obnerel.intranet.api.PageText;
import com.obnerel.intranet.compat.MoneyBridge;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The Solar Flux shop: solar panels, photovoltaic cells and upgrades, bought with bank money.
 */
final class SolarfluxShopSite {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private SolarfluxShopSite() {
    }

    private static final ResourceLocation INDEX = id("index");
    private static final ResourceLocation GROUP = id("gruppe");
    private static final ResourceLocation SEARCH = id("suche");
    private static final ResourceLocation ARTICLE = id("artikel");

    /**
     * Each buy button and each registration below refers to this constant, so renaming it keeps
     * both sides in step.
     */
    private static final String ACTION_BUY = "buy";

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("solarflux", path);
    }

    /**
     * INDEX and SEARCH are single pages, while GROUP and ARTICLE are trees whose extra path
     * segments reach the handlers through req.rest().
     */
    static void register() {
        IntranetApi.registerPage(INDEX, SolarfluxShopSite::index);
        IntranetApi.registerPageTree(GROUP, SolarfluxShopSite::group);
        IntranetApi.registerPage(SEARCH, SolarfluxShopSite::search);
        IntranetApi.registerPageTree(ARTICLE, SolarfluxShopSite::article);

        // The index only links through cards, so buy is registered on the three pages that render
        // buy controls: group and search through productList, and article through its number
        // field.
        IntranetApi.registerAction(GROUP, ACTION_BUY, SolarfluxShopSite::buy);
        IntranetApi.registerAction(SEARCH, ACTION_BUY, SolarfluxShopSite::buy);
        IntranetApi.registerAction(ARTICLE, ACTION_BUY, SolarfluxShopSite::buy);

        // The tile and the search entry follow the config through the supplier; older Intranet
        // builds lack that overload, so there the config is read once at start.
        BooleanSupplier shown = SolarfluxShop::shown;
        // Uses the sp_3 panel when the registry has it; stackOf returns an empty stack otherwise,
        // and the daylight detector takes its place.
        ItemStack tileItem = stackOf("solarflux:sp_3");
        Page.Tile tile = new Page.Tile(logo(), "intranet://solarflux", null,
                tileItem.isEmpty() ? new ItemStack(Items.DAYLIGHT_DETECTOR) : tileItem);
        // The supplier overload lets the tile appear and vanish with the config; if that method
        // cannot be linked at run time, a LinkageError lands in the fallback.
        try {
            IntranetApi.registerTile(tile, shown);
        } catch (LinkageError e) {
            Intranet.LOGGER.info("Intranet: older Intranet, the tile of {} follows the config only at start",
                    "intranet://solarflux");
            // The config is read once here, so a shop that is hidden at start gets no tile for the
            // rest of the run.
            if (shown.getAsBoolean()) {
                IntranetApi.registerTile(tile);
            }
        }

        // Built once and shared by both registration calls below.
        PageText tagline = t("solarflux_tagline",
                "Solar panels, photovoltaic cells and upgrades for Solar Flux, delivered at once");
        try {
            IntranetApi.registerSearchEntry("intranet://solarflux", logo(), tagline, shown);
        } catch (LinkageError e) {
            Intranet.LOGGER.info("Intranet: older Intranet, the search entry of {} follows the config only at start",
                    "intranet://solarflux");
            if (shown.getAsBoolean()) {
                IntranetApi.registerSearchEntry("intranet://solarflux", logo(), tagline);
            }
        }
    }

    /**
     * Every key gets the prefix intranet.shop.; callers build the fallback with the values already
     * joined in and pass the same values as args for the translation's placeholders.
     */
    private static PageText t(String key, String fallback, Object... args) {
        return PageText.translatable("intranet.shop." + key, args).fallback(fallback);
    }

    private static PageText logo() {
        return t("solarflux_logo", "Solar Flux Shop");
    }

    // ---- palette ---------------------------------------------------------------------------

    /** Navy blue. */
    private static final String COLOR = "#1d3557";

    /** Sun. */
    private static final String ACCENT = "#f4a300";

    /** Monogram. */
    private static final String MARK = "SF";

    /**
     * Ends in the open q parameter, the same one search() reads; it is handed to both the header
     * and the banner.
     */
    private static final String SEARCH_URL = "intranet://solarflux/suche?q=";

    /** Formats cents as a dollar price. */
    private static PageText usd(long cents) {
        // Wrapped as a literal, so the formatted amount is never looked up as a translation key.
        return PageText.literal(ShopUtil.usd(cents));
    }

    /** The item registered under the id, or an empty stack when there is none. */
    private static ItemStack stackOf(String id) {
        // tryParse gives null for a malformed id; checking containsKey first means an unknown id
        // yields EMPTY rather than whatever the registry returns for a missing key.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl != null && BuiltInRegistries.ITEM.containsKey(rl)
                ? new ItemStack(BuiltInRegistries.ITEM.get(rl)) : ItemStack.EMPTY;
    }

    /**
     * Each pair is a translation-key prefix and the request parameter that carries keys under it;
     * SEARCH_KEYS, search() and searchPageUrl all walk this array in the same order.
     */
    private static final String[][] KEY_PARAMS = {{"item.solarflux.", "si"}, {"block.solarflux.", "sb"}};

    private static final List<Page.SearchKey> SEARCH_KEYS;

    static {
        // Built once at class load; List.copyOf makes the shared list unmodifiable.
        List<Page.SearchKey> keys = new ArrayList<>();
        for (String[] k : KEY_PARAMS) keys.add(new Page.SearchKey(k[0], k[1]));
        SEARCH_KEYS = List.copyOf(keys);
    }

    /** Articles shown as popular on the index, as far as the installed Solar Flux has them. */
    private static final String[] FEATURED = {"solarflux:sp_1", "solarflux:sp_3", "solarflux:sp_5", "solarflux:sp_8",
            "solarflux:photovoltaic_cell_3", "solarflux:efficiency_upgrade", "solarflux:capacity_upgrade",
            "solarflux:sp_de.wyvern"};

    /**
     * Caps the related articles on a product page and is also passed to b.cards for that grid, in
     * place of the 4 used elsewhere.
     */
    static final int RELATED = 6;

    /** An article is shown under the item's own name. */
    private static PageText name(SolarfluxShop.Article a) {
        // Uses the stack's own display name, so articles need no shop translation keys.
        return PageText.of(a.stack().getHoverName());
    }

    private static PageText categoryName(SolarfluxShop.Category c) {
        // CATEGORY_FALLBACK is read by ordinal, so entry i must be the English name of the i-th
        // declared category.
        return t("solarflux_cat_" + c.key(), CATEGORY_FALLBACK[c.ordinal()]);
    }

    private static final String[] CATEGORY_FALLBACK = {"Solar panels", "Photovoltaic cells", "Upgrades", "Parts"};

    /**
     * Read by Tier ordinal in tierName; its order must follow the order in which the tiers are
     * declared.
     */
    private static final String[] TIER_FALLBACK = {"Starter", "Advanced", "High-end", "Endgame"};

    private static PageText tierName(SolarfluxShop.Tier tier) {
        return t("solarflux_tier_" + tier.key(), TIER_FALLBACK[tier.ordinal()]);
    }

    /**
     * The category key is the single path segment that group() reads back through Category.of.
     */
    private static String groupUrl(SolarfluxShop.Category c) {
        return "intranet://solarflux/gruppe/" + c.key();
    }

    /**
     * An id path may itself contain slashes (ae2/energy_upgrade), which is why article() accepts
     * up to four segments and rejoins all after the first.
     */
    private static String articleUrl(SolarfluxShop.Article a) {
        return "intranet://solarflux/artikel/" + a.id().getNamespace() + "/" + a.id().getPath();
    }

    /**
     * The header shows the current query in the search box and the player's balance as read from
     * MoneyBridge while the page is built.
     */
    private static Page.Builder start(PageText title, PageRequest req, String query) {
        Page.Builder b = Page.builder(title);
        b.header(new Page.Header(logo(), MARK, "intranet://solarflux", COLOR, ACCENT,
                SEARCH_URL, t("solarflux_search", "Search panels, cells, upgrades ..."),
                query, usd(MoneyBridge.balance(req.player())), t("wallet", "Balance"), SEARCH_KEYS));
        return b;
    }

    /** The departments, each showing the current selection. */
    private static void departmentChips(Page.Builder b, SolarfluxShop.Category current) {
        // Chip order follows the key order of departments(); an empty map produces no chip row at
        // all.
        List<Page.Chip> chips = new ArrayList<>();
        for (SolarfluxShop.Category c : SolarfluxShop.departments().keySet()) {
            chips.add(new Page.Chip(categoryName(c), groupUrl(c), c == current));
        }
        if (!chips.isEmpty()) b.chips(t("departments", "Departments"), chips);
    }

    /** A product card; the whole card opens the product page. */
    private static Page.Card card(SolarfluxShop.Article a) {
        // Tier is the subtitle and the whole card links to the article page; the two null slots
        // stay empty.
        return new Page.Card(a.stack(), name(a), tierName(a.tier()),
                usd(SolarfluxShop.price(a)), null, null, articleUrl(a));
    }

    // ---- pages -----------------------------------------------------------------------------

    /** GET intranet://solarflux. */
    static Page index(PageRequest req) {
        // A disabled shop answers with null instead of a page, as every handler in this class does
        // for a request it rejects.
        if (!SolarfluxShop.enabled()) return null;

        Page.Builder b = start(logo(), req, "");

        // All articles are fetched once, both for the banner count and the empty-stock check.
        List<SolarfluxShop.Article> all = SolarfluxShop.articles();

        List<SolarfluxShop.Article> featured = new ArrayList<>();
        for (String id : FEATURED) {
            // Ids that this installation does not register make article() return null and are
            // skipped, so featured may be shorter than FEATURED.
            SolarfluxShop.Article a = SolarfluxShop.article(ResourceLocation.tryParse(id));
            if (a != null) featured.add(a);
        }
        // The first five popular articles fan out on the banner.
        List<ItemStack> fan = new ArrayList<>();
        // With fewer than five featured articles the fan holds them all; with none it is empty.
        for (int i = 0; i < Math.min(5, featured.size()); i++) fan.add(featured.get(i).stack());
        // The count is joined into the English fallback and also passed as the placeholder
        // argument.
        b.banner(new Page.Banner(t("solarflux_banner_title", "Power from the sun"),
                t("solarflux_banner_text",
                        all.size() + " panels, cells and upgrades in stock, delivered straight to your inventory.",
                        all.size()), COLOR, ACCENT, SEARCH_URL,
                t("banner_search", "What are you looking for?"), fan, SEARCH_KEYS));

        // An empty stock ends the page after the notice, before departments and featured cards are
        // built.
        if (all.isEmpty()) {
            b.notice(t("solarflux_none", "Nothing on offer: Solar Flux Reborn is not installed on this server."),
                    "info");
            return b.build();
        }

        b.heading(t("departments", "Departments"), 2);
        List<Page.Card> departments = new ArrayList<>();
        // Each entry maps a department to its article count, shown as the card's subtitle.
        for (Map.Entry<SolarfluxShop.Category, Integer> e : SolarfluxShop.departments().entrySet()) {
            // The department's own icon, or else its first article.
            ItemStack icon = stackOf(e.getKey().icon.toString());
            // Precondition: every department listed in departments() has at least one article in
            // stock; get(0) on an empty list would throw.
            if (icon.isEmpty()) icon = SolarfluxShop.stock(e.getKey()).get(0).stack();
            departments.add(new Page.Card(icon, categoryName(e.getKey()),
                    t("solarflux_count", e.getValue() + " items", e.getValue()), null, null, null,
                    groupUrl(e.getKey())));
        }
        // Departments and featured cards use the same grid arguments, 4 and 48.
        b.cards(departments, 4, 48);

        if (!featured.isEmpty()) {
            b.heading(t("solarflux_featured", "Popular"), 2);
            List<Page.Card> cards = new ArrayList<>();
            for (SolarfluxShop.Article a : featured) cards.add(card(a));
            b.cards(cards, 4, 48);
        }

        b.text(t("solarflux_footer",
                "Online shop for Solar Flux Reborn. Prices follow the cost of the materials and the tier. Paid from your bank account; an order must fit into your inventory."), "muted");
        return b.build();
    }

    /** GET intranet://solarflux/gruppe/&lt;category&gt;: a department. */
    static Page group(PageRequest req) {
        // The tree must contain exactly one segment, the category key; more segments, none, or an
        // unknown key give null.
        List<String> rest = req.rest();
        if (!SolarfluxShop.enabled() || rest.size() != 1) return null;
        SolarfluxShop.Category c = SolarfluxShop.Category.of(rest.get(0));
        if (c == null) return null;
        List<SolarfluxShop.Article> stock = SolarfluxShop.stock(c);

        // A chip per tier splits a department into smaller batches; a department with a single
        // tier stays one list.
        Set<SolarfluxShop.Tier> tiers = EnumSet.noneOf(SolarfluxShop.Tier.class);
        // EnumSet iterates in declaration order, so the tier chips follow the enum regardless of
        // stock order and list only tiers present.
        for (SolarfluxShop.Article a : stock) tiers.add(a.tier());
        SolarfluxShop.Tier filter = null;
        // The stufe parameter is matched case-insensitively against present tiers only; an unknown
        // or absent tier leaves filter null and shows everything.
        String wanted = req.param("stufe", "");
        for (SolarfluxShop.Tier t : tiers) {
            if (t.key().equalsIgnoreCase(wanted)) filter = t;
        }

        Page.Builder b = start(categoryName(c), req, "");
        b.breadcrumb(List.of(new Page.Crumb(logo(), "intranet://solarflux"),
                new Page.Crumb(categoryName(c), null)));
        departmentChips(b, c);

        // With a single tier the filter row is left out, as the comment above says.
        if (tiers.size() > 1) {
            List<Page.Chip> chips = new ArrayList<>();
            chips.add(new Page.Chip(t("solarflux_all_tiers", "All"), groupUrl(c), filter == null));
            for (SolarfluxShop.Tier t : tiers) {
                chips.add(new Page.Chip(tierName(t), groupUrl(c) + "?stufe=" + t.key(), t == filter));
            }
            b.chips(t("solarflux_tier", "Tier"), chips);
        }

        List<SolarfluxShop.Article> lines = new ArrayList<>();
        for (SolarfluxShop.Article a : stock) {
            if (filter == null || a.tier() == filter) lines.add(a);
        }
        // The base ends in ? or in &, so the page chip can always append seite=N; a filtered
        // department becomes groupUrl + "?stufe=" + key + "&seite=2" on page two.
        String base = groupUrl(c) + (filter == null ? "?" : "?stufe=" + filter.key() + "&");
        productList(b, req, lines, p -> base + "seite=" + p, t("empty", "Nothing on sale here today."), false);
        return b.build();
    }

    /**
     * GET intranet://solarflux/suche: the whole stock, searched by {@code q} and by the Solar Flux
     * translation keys.
     */
    static Page search(PageRequest req) {
        if (!SolarfluxShop.enabled()) return null;
        // The query is trimmed and cut to 64 characters before searching, display and page links.
        String q = req.param("q", "").trim();
        if (q.length() > 64) q = q.substring(0, 64);
        Set<String> keys = new HashSet<>();
        for (String[] k : KEY_PARAMS) {
            // Each key parameter is handed to addKeys together with its translation-key prefix, so
            // both prefixes fill the same set.
            SolarfluxShop.addKeys(keys, k[0], req.param(k[1], ""));
        }
        List<SolarfluxShop.Article> hits = SolarfluxShop.search(q, keys);

        Page.Builder b = start(t("search_title", "Search: " + q, q), req, q);
        b.breadcrumb(List.of(new Page.Crumb(logo(), "intranet://solarflux"),
                new Page.Crumb(t("search_title", "Search: " + q, q), null)));
        b.heading(t("search_hits", hits.size() + " results for \"" + q + "\"",
                hits.size(), q), 2);
        // q is reassigned above and so cannot be captured by the lambda; this unchanged copy can.
        String query = q;
        // A page flip carries the complete filter.
        productList(b, req, hits, p -> searchPageUrl(p, query, req),
                q.length() < 2 && keys.isEmpty()
                        ? t("search_short", "Type at least two letters.")
                        : t("search_none", "Nothing found."), true);
        return b.build();
    }

    /**
     * The address behind a page flip, with the whole filter attached, as far as it fits into
     * 512 characters.
     */
    private static String searchPageUrl(int page, String q, PageRequest req) {
        // The query is always appended in full and is not checked against the limit; only the key
        // parts are.
        StringBuilder url = new StringBuilder("intranet://solarflux").append("/suche?seite=").append(page)
                .append("&q=").append(encode(q));
        for (String[] k : KEY_PARAMS) {
            boolean first = true;
            // Values are comma separated; blank ones are dropped, so "a,,b" carries only a and b.
            for (String key : req.param(k[1], "").split(",")) {
                String kk = key.trim();
                if (kk.isEmpty()) continue;
                String part = (first ? "&" + k[1] + "=" : ",") + encode(kk);
                // break stops only the current parameter; the next pair in KEY_PARAMS still tries
                // its own values. If the first value does not fit, first stays true and that
                // parameter is left out completely.
                if (url.length() + part.length() > ShopUtil.MAX_URL) break;
                url.append(part);
                first = false;
            }
        }
        return url.toString();
    }

    private static String encode(String s) {
        // Form encoding: spaces become + and non-ASCII characters become UTF-8 percent escapes.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** The shared body of department and search: products, price and department as meta line. */
    private static void productList(Page.Builder b, PageRequest req, List<SolarfluxShop.Article> lines,
                                    IntFunction<String> pageUrl, PageText empty,
                                    boolean withDepartment) {
        // Nothing to list: the notice replaces the quantity field, the products and the page
        // chips.
        if (lines.isEmpty()) {
            b.notice(empty, "info");
            return;
        }
        // Rounds up, so a partial page counts: with 25 lines and a PER_PAGE of 12, (25 + 11) / 12
        // = 3 pages; a non-empty list always gives at least one.
        int pages = (lines.size() + SolarfluxShop.PER_PAGE - 1) / SolarfluxShop.PER_PAGE;
        // parsePage receives the page count; the subList below relies on page lying between 1 and
        // pages.
        int page = ShopUtil.parsePage(req.param("seite", "1"), pages);
        b.number("qty", t("qty", "Quantity per click"), 1, 1, SolarfluxShop.MAX_QTY, null, null, null);
        List<Page.Product> products = new ArrayList<>();
        int from = (page - 1) * SolarfluxShop.PER_PAGE;
        for (SolarfluxShop.Article a : lines.subList(from, Math.min(lines.size(), from + SolarfluxShop.PER_PAGE))) {
            // Search results mix departments, so their meta line reads department · tier; inside a
            // department only the tier is shown.
            products.add(new Page.Product(a.stack(), name(a), usd(SolarfluxShop.price(a)),
                    withDepartment ? PageText.concat(categoryName(a.category()), PageText.literal(" \u00b7 "), tierName(a.tier())) : tierName(a.tier()),
                    t("buy", "Buy"), ACTION_BUY, SolarfluxShop.buyParams(a), true));
        }
        b.products(products, 3);
        if (pages > 1) {
            List<Page.Chip> chips = new ArrayList<>();
            // One chip for every page, with the current one marked; long lists are not shortened.
            for (int p = 1; p <= pages; p++) {
                chips.add(new Page.Chip(PageText.literal(Integer.toString(p)), pageUrl.apply(p), p == page));
            }
            b.chips(t("pages", "Page"), chips);
        }
    }

    /** GET intranet://solarflux/artikel/&lt;ns&gt;/&lt;name&gt;: one product page. */
    static Page article(PageRequest req) {
        List<String> rest = req.rest();
        // Namespace plus one to three path segments: artikel/solarflux/ae2/energy_upgrade yields
        // rest [solarflux, ae2, energy_upgrade] and path ae2/energy_upgrade.
        if (!SolarfluxShop.enabled() || rest.size() < 2 || rest.size() > 4) return null;
        String path = String.join("/", rest.subList(1, rest.size()));
        // Length caps are checked before building the id; tryBuild gives null for characters an id
        // may not hold, and that result goes straight to SolarfluxShop.article.
        if (rest.get(0).length() > 64 || path.length() > 128) {
            return null;
        }
        SolarfluxShop.Article a = SolarfluxShop.article(ResourceLocation.tryBuild(rest.get(0), path));
        if (a == null) return null;

        Page.Builder b = start(name(a), req, "");
        b.breadcrumb(List.of(new Page.Crumb(logo(), "intranet://solarflux"),
                new Page.Crumb(categoryName(a.category()), groupUrl(a.category())),
                new Page.Crumb(name(a), null)));
        ItemStack goods = a.stack();
        b.banner(new Page.Banner(name(a), description(a), COLOR, ACCENT, null, null,
                List.of(goods), null));
        // Here the quantity field carries the buy button itself, unlike the per-product buttons of
        // productList.
        b.number("qty", t("qty_new", "Quantity"),
                1, 1, SolarfluxShop.MAX_QTY, t("buy", "Buy"), ACTION_BUY, SolarfluxShop.buyParams(a));

        // Computed once and shared by the price fact, techFacts and nothing else, so both show the
        // same figure.
        long price = SolarfluxShop.price(a);
        // Two columns when there are technical data: details on the left, technical data on the right.
        List<Page.Fact> facts = new ArrayList<>();
        facts.add(new Page.Fact(t("solarflux_price", "Price"), usd(price), null));
        facts.add(new Page.Fact(t("solarflux_tier", "Tier"), tierName(a.tier()), null));
        facts.add(new Page.Fact(t("category", "Category"), categoryName(a.category()), null));
        facts.add(new Page.Fact(t("solarflux_maker", "Made by"), PageText.literal("Solar Flux Reborn"), null));

        List<Page.Fact> tech = techFacts(a, price);
        // An article without any spec figures gets a single fact block instead of two columns.
        if (tech.isEmpty()) {
            b.facts(facts);
        } else {
            b.columns(left -> left.heading(t("solarflux_details", "Details"), 3).facts(facts),
                    right -> right.heading(t("solarflux_specs", "Technical data"), 3).facts(tech));
        }
        // An energy producer is priced by its output; the shop names the price per FE/t.
        if (a.fe() > 0 && SolarfluxShop.pricePerFe() > 0) {
            // powerPrice with 1 FE/t gives the smallest energy price, formatted without
            // translation and passed as argument.
            String rate = ShopUtil.usd(SolarfluxShop.powerPrice(1L, SolarfluxShop.pricePerFe()));
            b.text(t("solarflux_power_note", "Energy producers are priced by their output: at least " + rate + " per FE/t.", rate), "muted");
        }
        b.text(t("solarflux_article_note",
                "Delivered straight to your inventory. Solar Flux goods cannot be sold back here."), "muted");

        // More of the same, so a visit rarely ends in a dead end.
        List<SolarfluxShop.Article> related = SolarfluxShop.related(a, RELATED);
        if (!related.isEmpty()) {
            b.heading(t("solarflux_related", "Related items"), 2);
            List<Page.Card> cards = new ArrayList<>();
            for (SolarfluxShop.Article r : related) cards.add(card(r));
            b.cards(cards, RELATED, 48);
        }
        return b.build();
    }

    /** Thousands separators in a fixed locale. */
    private static String num(long n) {
        // Locale.US keeps the grouping comma whatever the server locale is: 12500 becomes 12,500.
        return String.format(Locale.US, "%,d", n);
    }

    /** "+10.5 %" keeps a fraction, "+10 %" does not. */
    private static String percent(double d) {
        // Whole values go through num and gain grouping (1500.0 gives 1,500); others get one
        // decimal without grouping (12.5 gives 12.5).
        return d == Math.rint(d) ? num((long) d) : String.format(Locale.US, "%.1f", d);
    }

    /**
     * The article's specs as facts; only the figures it actually has are listed.
     */
    static List<Page.Fact> techFacts(SolarfluxShop.Article a, long price) {
        // Each figure is listed only when above zero, so an article with no specs returns an empty
        // list and article() drops the technical column.
        List<Page.Fact> out = new ArrayList<>();
        SolarfluxShop.Specs s = a.specs();
        if (a.fe() > 0) {
            out.add(new Page.Fact(t("solarflux_output", "Output (full sun)"),
                    t("solarflux_fe_t", num(a.fe()) + " FE/t", num(a.fe())), null));
        }
        if (s.capacity() > 0) {
            out.add(new Page.Fact(t("solarflux_capacity", "Storage"),
                    t("solarflux_fe", num(s.capacity()) + " FE", num(s.capacity())), null));
        }
        if (s.transfer() > 0) {
            out.add(new Page.Fact(t("solarflux_transfer", "Transfer"),
                    t("solarflux_fe_t", num(s.transfer()) + " FE/t", num(s.transfer())), null));
        }
        if (s.bonus() > 0) {
            String p = percent(s.bonus());
            out.add(new Page.Fact(t("solarflux_bonus", "Effect per upgrade"),
                    t("solarflux_plus_percent", "+" + p + " %", p), null));
        }
        if (s.range() > 0) {
            out.add(new Page.Fact(t("solarflux_range", "Range"),
                    t("solarflux_blocks", s.range() + " blocks", s.range()), null));
        }
        if (s.max() > 0) {
            out.add(new Page.Fact(t("solarflux_max", "Most per panel"),
                    PageText.literal(Integer.toString(s.max())), null));
        }
        if (a.fe() > 0 && price > 0) {
            // Rounded to whole cents: a price of 2500 cents at 8 FE/t gives 312.5, which
            // Math.round makes 313.
            out.add(new Page.Fact(t("solarflux_per_fe", "Price per FE/t"),
                    usd(Math.round((double) price / a.fe())), null));
        }
        return out;
    }

    /**
     * What the shop says about the article.
     * <p>
     * Panels name their output, storage and transfer; upgrades and parts have no output to name and
     * are described by what they are for.
     */
    static PageText description(SolarfluxShop.Article a) {
        SolarfluxShop.Specs s = a.specs();
        // The switch covers all four categories with no default, so a new category constant must
        // be added here too.
        return switch (a.category()) {
            // The long panel text needs both storage and transfer figures; if either is zero, only
            // the output is named.
            case PANELS -> s.capacity() > 0 && s.transfer() > 0
                    ? t("solarflux_desc_panel",
                            "Turns sunlight into energy: up to " + num(a.fe())
                                    + " FE/t in full sun under open sky, less in rain. Stores up to "
                                    + num(s.capacity()) + " FE and passes up to "
                                    + num(s.transfer()) + " FE/t on to adjacent machines and cables.",
                            num(a.fe()), num(s.capacity()), num(s.transfer()))
                    : t("solarflux_desc_panel_short",
                            "Turns sunlight into energy: up to " + num(a.fe())
                                    + " FE/t in full sun under open sky, less in rain.",
                            num(a.fe()));
            case CELLS -> t("solarflux_desc_cell",
                            "Crafting part for the solar panels - for building panels yourself.");
            case MATERIALS -> t("solarflux_desc_material",
                            "Crafting material for Solar Flux panels, cells and upgrades.");
            case UPGRADES -> upgradeDescription(a);
        };
    }

    /**
     * What an upgrade does, matched by its id; any other upgrade gets a generic line.
     */
    private static PageText upgradeDescription(SolarfluxShop.Article a) {
        // Percent and range strings are computed up front even when the chosen text does not use
        // them.
        SolarfluxShop.Specs s = a.specs();
        String p = percent(s.bonus());
        String r = Integer.toString(s.range());
        String path = a.id().getPath();
        // Each specific text needs both the exact id path and a non-zero figure; an
        // efficiency_upgrade whose bonus is zero skips to the switch below and gets the generic
        // line. Only the path is compared, never the namespace.
        if (s.bonus() > 0 && path.equals("efficiency_upgrade")) {
            return t("solarflux_desc_efficiency", "Raises a solar panel's output by " + p + " % per upgrade.", p);
        }
        if (s.bonus() > 0 && path.equals("transfer_rate_upgrade")) {
            return t("solarflux_desc_transfer_rate", "Raises how fast a solar panel passes its energy on by " + p + " % per upgrade.", p);
        }
        if (s.bonus() > 0 && path.equals("capacity_upgrade")) {
            return t("solarflux_desc_capacity", "Raises a solar panel's internal storage by " + p + " % per upgrade.", p);
        }
        if (s.range() > 0 && path.equals("traversal_upgrade")) {
            return t("solarflux_desc_traversal", "Passes the panel's energy on to connected machines up to " + r + " blocks away.", r);
        }
        if (s.range() > 0 && path.equals("dispersive_upgrade")) {
            return t("solarflux_desc_dispersive", "Sends the panel's energy to nearby players within " + r + " blocks.", r);
        }
        if (s.range() > 0 && path.equals("block_charging_upgrade")) {
            return t("solarflux_desc_block_charging", "Sends the panel's energy wirelessly to a chosen block within " + r + " blocks.", r);
        }
        // These two paths carry no figure; ae2/energy_upgrade holds a slash because ids may nest
        // paths.
        return switch (path) {
            case "furnace_upgrade" -> t("solarflux_desc_furnace", "Uses the panel's energy to heat vanilla furnaces.");
            case "ae2/energy_upgrade" -> t("solarflux_desc_ae2_energy", "Connects the solar panel directly to an ME network.");
            default -> t("solarflux_desc_upgrade", "Goes into a solar panel's upgrade slots.");
        };
    }

    // ---- action ----------------------------------------------------------------------------

    static ActionResult buy(PageRequest req) {
        // The whole request query goes to SolarfluxShop.buy, which decides the outcome and the
        // count, item and total used below.
        SolarfluxShop.Result r = SolarfluxShop.buy(req.player(), req.query());
        return switch (r.outcome()) {
            // The fallback joins the plain name string, while the argument keeps the name
            // component so a translation can show it localized.
            case OK -> ActionResult.reload(t("bought",
                    "Bought " + r.count() + "\u00d7 " + r.item().getHoverName().getString()
                            + " for " + ShopUtil.usd(r.totalCents()) + ".",
                    r.count(), PageText.of(r.item().getHoverName()), ShopUtil.usd(r.totalCents())),
                    "success");
            // The range is fixed in the text, with 64 passed as the argument.
            case BAD_QTY -> ActionResult.message(t("err_qty", "Invalid quantity (1 to 64).", 64),
                    "error");
            case NO_MONEY -> ActionResult.message(t("solarflux_err_money",
                    "Not enough money: this costs " + ShopUtil.usd(r.totalCents()) + ".",
                    ShopUtil.usd(r.totalCents())), "error");
            // Here count is how many fit into the inventory, not how many were ordered.
            case NO_ROOM -> ActionResult.message(t("solarflux_err_room",
                    "Your inventory only has room for " + r.count() + ". Order fewer or make room.", r.count()),
                    "error");
            // Every other outcome, including an article no longer on offer, ends in this reload
            // hint.
            default -> ActionResult.message(
                    t("err_unknown", "This item is no longer offered - reload the page."),
                    "error");
        };
    }
}
