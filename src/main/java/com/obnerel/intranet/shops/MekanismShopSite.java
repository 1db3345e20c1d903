/*
 * Publishes the Mekanism shop on the intranet and builds every page from the catalogue and prices
 * held by MekanismShop. register() wires the index, department, search and article builders and
 * the shared buy action to their locations, then adds a home tile and a search entry whose
 * visibility follows MekanismShop.shown. Each page begins with start(), which reads the player's
 * balance through MoneyBridge and adds a header whose search field posts to the search page.
 * Department and search pages page their articles through productList. The buy buttons send
 * MekanismShop.buyParams to buy(), which turns each MekanismShop.Result outcome into a reload or
 * an error message.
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
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The Mekanism shop as an intranet page tree under {@code intranet://mekanism}: a front page,
 *  departments, a search page and one page per article, all selling the catalogue of
 *  {@link MekanismShop}. */
final class MekanismShopSite {

    /** The action name of the buy buttons. */
    private static final String ACTION_BUY = "buy";
    /** Colours and mark of the header and the banner. */
    private static final String COLOR = "#1f2937", ACCENT = "#f97316", MARK = "MK";
    /** Where the search fields send the query. */
    private static final String SEARCH_URL = "intranet://mekanism/suche?q=";

    /**
     * All four locations share the mekanism namespace; group and article are registered as trees,
     * so the path segments after them reach the builders through req.rest().
     */
    private static final ResourceLocation INDEX = id("index");
    private static final ResourceLocation GROUP = id("gruppe");
    private static final ResourceLocation SEARCH = id("suche");
    private static final ResourceLocation ARTICLE = id("artikel");

    /** Translation key prefixes and the query parameter that carries the selected keys of each. */
    private static final String[][] KEY_PARAMS = {
        {"item.mekanism.", "mi"}, {"block.mekanism.", "mb"},
        {"item.mekanismgenerators.", "gi"}, {"block.mekanismgenerators.", "gb"},
        {"item.mekanismtools.", "ti"}};

    /**
     * Built once from KEY_PARAMS as an unmodifiable list and handed to every header and banner, so
     * search fields send key selections under the same parameter names that search() and
     * searchPageUrl() read back.
     */
    private static final List<Page.SearchKey> SEARCH_KEYS;
    static {
        List<Page.SearchKey> keys = new ArrayList<>();
        for (String[] k : KEY_PARAMS) keys.add(new Page.SearchKey(k[0], k[1]));
        SEARCH_KEYS = List.copyOf(keys);
    }

    /** Featured articles for the front page; ids that are not in the shop are skipped. */
    private static final String[] FEATURED = {
        "mekanism:enrichment_chamber", "mekanism:elite_energy_cube", "mekanism:ultimate_universal_cable",
        "mekanism:digital_miner", "mekanism:atomic_disassembler", "mekanismgenerators:fusion_reactor_controller",
        "mekanism:mekasuit_helmet", "mekanism:qio_drive_array"};

    /** English fallback names for the categories and tiers, by ordinal. */
    private static final String[] CATEGORY_FALLBACK =
            {"Machines", "Factories", "Energy & generators", "Cables & pipes", "Storage", "Logistics",
             "Multiblocks & reactors", "Components & upgrades", "Tools & armour", "MekaSuit & modules"};
    /**
     * Both fallback arrays are read by ordinal in categoryName and tierName, so they need one
     * entry per enum constant in declaration order; a constant without an entry makes those
     * lookups throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] TIER_FALLBACK = {"Basic", "Advanced", "Elite", "Ultimate", "Late game"};

    /**
     * Holds only static members and is never instantiated.
     */
    private MekanismShopSite() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("mekanism", path);
    }

    /**
     * The buy action is bound to the department, search and article locations, the pages that show
     * buy buttons; the index page has none, so it needs no action.
     */
    static void register() {
        IntranetApi.registerPage(INDEX, MekanismShopSite::index);
        IntranetApi.registerPageTree(GROUP, MekanismShopSite::group);
        IntranetApi.registerPage(SEARCH, MekanismShopSite::search);
        IntranetApi.registerPageTree(ARTICLE, MekanismShopSite::article);
        IntranetApi.registerAction(GROUP, ACTION_BUY, MekanismShopSite::buy);
        IntranetApi.registerAction(SEARCH, ACTION_BUY, MekanismShopSite::buy);
        IntranetApi.registerAction(ARTICLE, ACTION_BUY, MekanismShopSite::buy);
        // Passed as a supplier so the newer registration overloads can check visibility each time
        // instead of once.
        BooleanSupplier shown = MekanismShop::shown;
        // The tile shows the steel casing, or an iron block when the casing is not there.
        ItemStack tileItem = stackOf("mekanism:steel_casing");
        Page.Tile tile = new Page.Tile(logo(), "intranet://mekanism", null,
                tileItem.isEmpty() ? new ItemStack(Items.IRON_BLOCK) : tileItem);
        // A missing overload surfaces as NoSuchMethodError, a LinkageError, so the fallback
        // registers the tile only if shown is true right now and never re-checks it.
        try {
            IntranetApi.registerTile(tile, shown);
        } catch (LinkageError e) {
            // Older Intranet versions lack the overload with a visibility check: decide once at start.
            Intranet.LOGGER.info("Intranet: older Intranet, the tile of {} follows the config only at start", "intranet://mekanism");
            if (shown.getAsBoolean()) IntranetApi.registerTile(tile);
        }
        // The tagline is built once and used by both registration paths below.
        PageText tagline = t("mek_tagline", "Machines, generators and gear for Mekanism, delivered at once");
        try {
            IntranetApi.registerSearchEntry("intranet://mekanism", logo(), tagline, shown);
        } catch (LinkageError e) {
            Intranet.LOGGER.info("Intranet: older Intranet, the search entry of {} follows the config only at start", "intranet://mekanism");
            if (shown.getAsBoolean()) IntranetApi.registerSearchEntry("intranet://mekanism", logo(), tagline);
        }
    }

    /**
     * Every key gets the intranet.shop. prefix; args feed the translation, while callers pass
     * fallbacks with the same values already concatenated in, so both paths show the numbers.
     */
    private static PageText t(String key, String fallback, Object... args) {
        return PageText.translatable("intranet.shop." + key, args).fallback(fallback);
    }

    private static PageText logo() {
        return t("mek_logo", "Mekanism Shop");
    }

    private static PageText usd(long cents) {
        return PageText.literal(ShopUtil.usd(cents));
    }

    /** An item id to a stack; unknown or unparsable ids give the empty stack. */
    private static ItemStack stackOf(String id) {
        // tryParse yields null for malformed ids and containsKey rejects unregistered ones, so
        // either case returns ItemStack.EMPTY rather than a registry default item.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl != null && BuiltInRegistries.ITEM.containsKey(rl)
                ? new ItemStack(BuiltInRegistries.ITEM.get(rl)) : ItemStack.EMPTY;
    }

    private static PageText name(MekanismShop.Article a) {
        return PageText.of(a.stack().getHoverName());
    }

    private static PageText categoryName(MekanismShop.Category c) {
        // The translation key comes from the category key, while the fallback text is picked by
        // ordinal.
        return t("mek_cat_" + c.key(), CATEGORY_FALLBACK[c.ordinal()]);
    }

    private static PageText tierName(MekanismShop.Tier tier) {
        return t("mek_tier_" + tier.key(), TIER_FALLBACK[tier.ordinal()]);
    }

    private static String groupUrl(MekanismShop.Category c) {
        return "intranet://mekanism/gruppe/" + c.key();
    }

    /** Link paths address articles by id parts, never by slot or list position. */
    private static String articleUrl(MekanismShop.Article a) {
        return "intranet://mekanism/artikel/" + a.id().getNamespace() + "/" + a.id().getPath();
    }

    /** A shop page's common start: the header with a search field pre-filled with the query and the balance. */
    private static Page.Builder start(PageText title, PageRequest req, String query) {
        Page.Builder b = Page.builder(title);
        // The query is echoed into the header field, and the balance is looked up on every page
        // build, so it reflects purchases once the page reloads.
        b.header(new Page.Header(logo(), MARK, "intranet://mekanism", COLOR, ACCENT, SEARCH_URL,
                t("mek_search", "Search machines, cables, tools ..."), query,
                usd(MoneyBridge.balance(req.player())), t("wallet", "Balance"), SEARCH_KEYS));
        return b;
    }

    /**
     * Only group() calls this, passing its own category so that chip is marked as the current one;
     * nothing is added when departments() is empty.
     */
    private static void departmentChips(Page.Builder b, MekanismShop.Category current) {
        List<Page.Chip> chips = new ArrayList<>();
        for (MekanismShop.Category c : MekanismShop.departments().keySet())
            chips.add(new Page.Chip(categoryName(c), groupUrl(c), c == current));
        if (!chips.isEmpty()) b.chips(t("departments", "Departments"), chips);
    }

    /**
     * Card with the tier as subtitle and the unit price, linking to the article page.
     */
    private static Page.Card card(MekanismShop.Article a) {
        return new Page.Card(a.stack(), name(a), tierName(a.tier()),
                usd(MekanismShop.price(a)), null, null, articleUrl(a));
    }

    /** The machine shop's front page. */
    static Page index(PageRequest req) {
        // Returns null instead of a page when the shop is disabled, as do the other builders.
        if (!MekanismShop.enabled()) return null;
        Page.Builder b = start(logo(), req, "");
        List<MekanismShop.Article> all = MekanismShop.articles();
        List<MekanismShop.Article> featured = new ArrayList<>();
        // Featured articles keep the order of FEATURED; ids with no article in the catalogue give
        // null and are dropped.
        for (String id : FEATURED) {
            MekanismShop.Article a = MekanismShop.article(ResourceLocation.tryParse(id));
            if (a != null) featured.add(a);
        }
        List<ItemStack> fan = new ArrayList<>();
        // At most five stacks go to the banner fan: with all eight featured present, only the
        // first five are shown.
        for (int i = 0; i < Math.min(5, featured.size()); i++) fan.add(featured.get(i).stack());
        b.banner(new Page.Banner(t("mek_banner_title", "Everything for your Mekanism factory"),
                t("mek_banner_text", all.size() + " machines, parts and tools in stock, delivered straight to your inventory.",
                        all.size()), COLOR, ACCENT, SEARCH_URL, t("banner_search", "What are you looking for?"),
                fan, SEARCH_KEYS));

        // With an empty catalogue the banner still renders, but the page ends after the notice,
        // skipping the departments and featured sections.
        if (all.isEmpty()) {
            b.notice(t("mek_none", "Nothing on offer: Mekanism is not installed on this server."), "info");
            return b.build();
        }
        b.heading(t("departments", "Departments"), 2);
        List<Page.Card> groups = new ArrayList<>();
        // One card per entry of departments(), with the entry's value as the item count shown.
        for (Map.Entry<MekanismShop.Category, Integer> e : MekanismShop.departments().entrySet()) {
            ItemStack icon = stackOf(e.getKey().icon.toString());
            // When the category icon id does not resolve to an item, the first article in that
            // category's stock supplies the icon.
            if (icon.isEmpty()) icon = MekanismShop.stock(e.getKey()).get(0).stack();
            groups.add(new Page.Card(icon, categoryName(e.getKey()),
                    t("mek_count", e.getValue() + " items", e.getValue()), null, null, null,
                    groupUrl(e.getKey())));
        }
        b.cards(groups, 5, 48);
        if (!featured.isEmpty()) {
            b.heading(t("mek_featured", "Popular"), 2);
            List<Page.Card> cards = new ArrayList<>();
            for (MekanismShop.Article a : featured) cards.add(card(a));
            b.cards(cards, 4, 48);
        }
        b.text(t("mek_footer", "Online shop for Mekanism. Prices follow the cost of the materials and the tier. Paid from your bank account; an order must fit into your inventory."), "muted");
        return b.build();
    }

    /** One department: a tier strip and the machines. */
    static Page group(PageRequest req) {
        List<String> rest = req.rest();
        // Only paths with exactly one segment after gruppe are accepted, and the segment must name
        // a category via Category.of, or the builder returns null.
        if (!MekanismShop.enabled() || rest.size() != 1) return null;
        MekanismShop.Category c = MekanismShop.Category.of(rest.get(0));
        if (c == null) return null;

        List<MekanismShop.Article> stock = MekanismShop.stock(c);
        // The EnumSet drops duplicates and iterates in enum declaration order, so tier chips
        // follow tier order whatever the order of the stock.
        Set<MekanismShop.Tier> tiers = EnumSet.noneOf(MekanismShop.Tier.class);
        for (MekanismShop.Article a : stock) tiers.add(a.tier());
        MekanismShop.Tier filter = null;
        String wanted = req.param("stufe", "");
        // The stufe parameter is compared case-insensitively only against tiers present in this
        // department; a missing or unmatched value leaves filter null, meaning all tiers.
        for (MekanismShop.Tier t : tiers) if (t.key().equalsIgnoreCase(wanted)) filter = t;

        Page.Builder b = start(categoryName(c), req, "");
        b.breadcrumb(List.of(new Page.Crumb(logo(), "intranet://mekanism"),
                new Page.Crumb(categoryName(c), null)));
        departmentChips(b, c);
        // The tier strip appears only when the department mixes tiers; the All chip is active
        // exactly when no filter applies.
        if (tiers.size() > 1) {
            List<Page.Chip> chips = new ArrayList<>();
            chips.add(new Page.Chip(t("mek_all_tiers", "All"), groupUrl(c), filter == null));
            for (MekanismShop.Tier t : tiers)
                chips.add(new Page.Chip(tierName(t), groupUrl(c) + "?stufe=" + t.key(), t == filter));
            b.chips(t("mek_tier", "Tier"), chips);
        }
        List<MekanismShop.Article> lines = new ArrayList<>();
        for (MekanismShop.Article a : stock) if (filter == null || a.tier() == filter) lines.add(a);
        // base ends in ? or &, so the page number appends cleanly and keeps the filter:
        // .../gruppe/<cat>?stufe=<tier>&seite=2, or .../gruppe/<cat>?seite=2 without one.
        String base = groupUrl(c) + (filter == null ? "?" : "?stufe=" + filter.key() + "&");
        productList(b, req, lines, p -> base + "seite=" + p,
                t("empty", "Nothing on sale here today."), false);
        return b.build();
    }

    /** The search page: the matches for the query and the selected translation keys. */
    static Page search(PageRequest req) {
        if (!MekanismShop.enabled()) return null;
        String q = req.param("q", "").trim();
        // The query is trimmed and cut to 64 characters before it is searched, echoed in the title
        // and written into page links.
        if (q.length() > 64) q = q.substring(0, 64);
        Set<String> keys = new HashSet<>();
        // addKeys gathers the keys selected under each parameter, with that parameter's prefix,
        // into one set passed to the search.
        for (String[] k : KEY_PARAMS) MekanismShop.addKeys(keys, k[0], req.param(k[1], ""));
        List<MekanismShop.Article> hits = MekanismShop.search(q, keys);
        Page.Builder b = start(t("search_title", "Search: " + q, q), req, q);
        b.breadcrumb(List.of(new Page.Crumb(logo(), "intranet://mekanism"),
                new Page.Crumb(t("search_title", "Search: " + q, q), null)));
        b.heading(t("search_hits", hits.size() + " results for \"" + q + "\"", hits.size(), q), 2);
        // q is reassigned above, so this effectively final copy is what the page-url lambda
        // captures.
        String query = q;
        productList(b, req, hits, p -> searchPageUrl(p, query, req),
                q.length() < 2 && keys.isEmpty() ? t("search_short", "Type at least two letters.") : t("search_none", "Nothing found."), true);
        return b.build();
    }

    /** A search page url: page, query and the selected keys as one comma-joined param per kind,
     *  cut off before the url grows past 512 characters. */
    private static String searchPageUrl(int page, String q, PageRequest req) {
        // Every link starts with the page number and the encoded query, so page chips keep the
        // search.
        StringBuilder url = new StringBuilder("intranet://mekanism")
                .append("/suche?seite=").append(page).append("&q=").append(encode(q));
        for (String[] k : KEY_PARAMS) {
            boolean first = true;
            // Each parameter value is split on commas, trimmed and stripped of empty parts; mi="
            // a, ,b" becomes &mi=a,b.
            for (String key : req.param(k[1], "").split(",")) {
                String kk = key.trim();
                if (!kk.isEmpty()) {
                    String part = (first ? "&" + k[1] + "=" : ",") + encode(kk);
                    // The break ends only the current kind; later kinds are still tried, so a
                    // shorter key of another kind may still fit under ShopUtil.MAX_URL.
                    if (url.length() + part.length() > ShopUtil.MAX_URL) break;
                    url.append(part);
                    first = false;
                }
            }
        }
        return url.toString();
    }

    private static String encode(String s) {
        // URLEncoder produces form encoding, so spaces become + and commas inside a key are
        // escaped and not read as separators.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** The list shared by the departments and the search hits: quantity once for every product,
     *  24 products per page and the page chips. */
    private static void productList(Page.Builder b, PageRequest req, List<MekanismShop.Article> lines,
            IntFunction<String> pageUrl, PageText empty, boolean withDepartment) {
        // An empty list shows only the notice, with no quantity field or page chips.
        if (lines.isEmpty()) {
            b.notice(empty, "info");
            return;
        }
        // Ceiling division: 50 lines at 24 per page gives (50 + 23) / 24 = 3 pages.
        int pages = (lines.size() + MekanismShop.PER_PAGE - 1) / MekanismShop.PER_PAGE;
        // parsePage receives the page count as its bound, with 1 as the default when seite is
        // absent.
        int page = ShopUtil.parsePage(req.param("seite", "1"), pages);
        // A single quantity field serves every Buy button in the list, starting at 1 and ranging
        // from 1 to MAX_QTY.
        b.number("qty", t("qty", "Quantity per click"), 1, 1, MekanismShop.MAX_QTY, null, null, null);
        List<Page.Product> products = new ArrayList<>();
        // On page 3 of 50 lines at 24 per page, from is 48 and the slice ends at min(50, 72) = 50,
        // so two products show.
        int from = (page - 1) * MekanismShop.PER_PAGE;
        for (MekanismShop.Article a : lines.subList(from, Math.min(lines.size(), from + MekanismShop.PER_PAGE))) {
            // Search hits span departments, so they show category and tier; department lists show
            // the tier only.
            products.add(new Page.Product(a.stack(), name(a), usd(MekanismShop.price(a)),
                    withDepartment ? PageText.concat(categoryName(a.category()), PageText.literal(" · "), tierName(a.tier())) : tierName(a.tier()),
                    t("buy", "Buy"), ACTION_BUY, MekanismShop.buyParams(a), true));
        }
        b.products(products, 3);
        // Page chips appear only with more than one page, each linking through the given pageUrl.
        if (pages > 1) {
            List<Page.Chip> chips = new ArrayList<>();
            for (int p = 1; p <= pages; p++)
                chips.add(new Page.Chip(PageText.literal(Integer.toString(p)), pageUrl.apply(p), p == page));
            b.chips(t("pages", "Page"), chips);
        }
    }

    /** One machine's detail page with its order action. */
    static Page article(PageRequest req) {
        List<String> rest = req.rest();
        // The path must be exactly namespace and path, each length-capped, before tryBuild, which
        // returns null for characters a location cannot hold.
        if (!MekanismShop.enabled() || rest.size() != 2 || rest.get(0).length() > 64 || rest.get(1).length() > 128)
            return null;
        MekanismShop.Article a = MekanismShop.article(ResourceLocation.tryBuild(rest.get(0), rest.get(1)));
        if (a == null) return null;

        Page.Builder b = start(name(a), req, "");
        b.breadcrumb(List.of(new Page.Crumb(logo(), "intranet://mekanism"),
                new Page.Crumb(categoryName(a.category()), groupUrl(a.category())),
                new Page.Crumb(name(a), null)));
        b.heading(name(a), 1);
        List<Page.Fact> facts = new ArrayList<>();
        facts.add(new Page.Fact(t("mek_price", "Price"), usd(MekanismShop.price(a)), null));
        facts.add(new Page.Fact(t("mek_tier", "Tier"), tierName(a.tier()), null));
        facts.add(new Page.Fact(t("category", "Category"), categoryName(a.category()), null));
        // The namespace picks the maker name; any namespace other than the two generator and tools
        // ones shows plain Mekanism.
        facts.add(new Page.Fact(t("mek_maker", "Made by"), PageText.literal(modName(a.id().getNamespace())), null));
        ItemStack goods = a.stack();
        b.columns(left -> left.item(goods, 96, "center", true),
                right -> right.facts(facts));
        // Unlike list pages, this quantity field carries its own buy button and the article's buy
        // params.
        b.number("qty", t("qty_new", "Quantity"), 1, 1, MekanismShop.MAX_QTY, t("buy", "Buy"), ACTION_BUY, MekanismShop.buyParams(a));
        b.text(t("mek_article_note", "Delivered straight to your inventory. Mekanism goods cannot be sold back here."), "muted");
        return b.build();
    }

    private static String modName(String namespace) {
        return switch (namespace) {
            case "mekanismgenerators" -> "Mekanism Generators";
            case "mekanismtools" -> "Mekanism Tools";
            default -> "Mekanism";
        };
    }

    /** The buy action of the department, search and article pages. */
    static ActionResult buy(PageRequest req) {
        // MekanismShop.buy receives the player and the request's query and decides the outcome,
        // count, item and total used below.
        MekanismShop.Result r = MekanismShop.buy(req.player(), req.query());
        return switch (r.outcome()) {
            // Success reloads the page, so the header balance is fetched again; the fallback
            // sentence embeds the same count, name and total passed as args.
            case OK -> ActionResult.reload(t("bought", "Bought " + r.count() + "\u00d7 "
                            + r.item().getHoverName().getString() + " for " + ShopUtil.usd(r.totalCents()) + ".",
                            r.count(), PageText.of(r.item().getHoverName()), ShopUtil.usd(r.totalCents())), "success");
            // The limit 64 is fixed in the message and is not read from MAX_QTY.
            case BAD_QTY -> ActionResult.message(t("err_qty", "Invalid quantity (1 to 64).", 64), "error");
            case NO_MONEY -> ActionResult.message(t("mek_err_money", "Not enough money: this costs " + ShopUtil.usd(r.totalCents()) + ".",
                    ShopUtil.usd(r.totalCents())), "error");
            case NO_ROOM -> ActionResult.message(t("mek_err_room", "Your inventory only has room for " + r.count() + ". Order fewer or make room.", r.count()), "error");
            // Any other outcome, such as an article no longer offered, gets the generic reload
            // hint.
            default -> ActionResult.message(t("err_unknown", "This item is no longer offered - reload the page."), "error");
        };
    }
}
