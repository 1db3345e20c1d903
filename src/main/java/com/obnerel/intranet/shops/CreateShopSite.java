package com.obnerel.intranet.shops;

import com.obnerel.intranet.Intranet;
import com.obnerel.intranet.api.ActionResult;
import com.obnerel.intranet.api.IntranetApi;
import com.obnerel.intranet.api.Page;
import com.obnerel.intranet.api.PageRequest;
import com.obnerel.intranet.api.PageText;
import com.obnerel.intranet.compat.MoneyBridge;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Create online shop: the pages `intranet://create/...`, with departments, search, article pages
 * and buying; the catalogue lives in {@link CreateShop}.
 */
final class CreateShopSite {

    private static final String NS = "create";

    /** Header and banner colors. */
    private static final String COLOR = "#3b2a1c";
    private static final String ACCENT = "#d9a441";
    private static final String MARK = "Cr";
    /** Target of the quick search. */
    private static final String SEARCH_URL = "intranet://create/suche?q=";
    /**
     * One action name is registered on three pages and set on every buy button, so both sides must
     * use this constant.
     */
    private static final String ACTION_BUY = "buy";

    /**
     * GROUP and ARTICLE are registered as page trees in register(), which is how their trailing
     * path segments reach req.rest(); INDEX and SEARCH are single pages.
     */
    private static final ResourceLocation INDEX = id("index");
    private static final ResourceLocation GROUP = id("gruppe");
    private static final ResourceLocation SEARCH = id("suche");
    private static final ResourceLocation ARTICLE = id("artikel");

    /** Translation-key prefixes of the search filter and the URL parameters that carry them. */
    private static final String[][] KEY_PARAMS = {{"item.create.", "ci"}, {"block.create.", "cb"}, {"item.createaddition.", "ai"}, {"block.createaddition.", "ab"}, {"item.create_new_age.", "ni"}, {"block.create_new_age.", "nb"}, {"item.create_enchantment_industry.", "ei"}, {"block.create_enchantment_industry.", "eb"}, {"item.create_dragons_plus.", "di"}, {"block.create_dragons_plus.", "db"}};
    /**
     * Built once in the static block below, in the same order as KEY_PARAMS, and passed to both
     * the header and the landing banner.
     */
    private static final List<Page.SearchKey> SEARCH_KEYS;
    static {
        List<Page.SearchKey> keys = new ArrayList<>();
        // k[0] is the translation-key prefix and k[1] the short URL parameter that carries keys
        // for it.
        for (String[] k : KEY_PARAMS) keys.add(new Page.SearchKey(k[0], k[1]));
        SEARCH_KEYS = List.copyOf(keys);
    }

    /** Featured items of the landing page; the first five also show in the banner. */
    private static final String[] FEATURED =
            {"create:mechanical_press", "create:mechanical_crafter", "create:deployer",
                    "create:steam_engine", "create:track_station", "createaddition:electric_motor",
                    "create_new_age:generator_coil", "create_enchantment_industry:blaze_enchanter"};

    /** Fallbacks matching the order of {@link CreateShop.Category}. */
    private static final String[] CATEGORY_FALLBACK = {
            "Kinetics", "Processing", "Logistics", "Fluids", "Contraptions",
            "Trains", "Redstone", "Electricity", "Enchanting", "Tools", "Components", "Building"};
    /**
     * Read by tierName through the tier's ordinal, so it must keep the length and order of
     * CreateShop.Tier.
     */
    private static final String[] TIER_FALLBACK = {
            "Andesite", "Brass", "Trains", "Electric", "Endgame"};
    /**
     * Indexed by category ordinal in description(), the same way as CATEGORY_FALLBACK.
     */
    private static final String[] CATEGORY_DESC_FALLBACK = {
            "Parts that make, carry and control rotational force: shafts, cogwheels, gearboxes and generators.",
            "Machines that process items: pressing, mixing, milling, crushing, sawing and more.",
            "Moves, sorts and stores items: belts, funnels, tunnels, chutes, vaults and the package network.",
            "Pipes, pumps, tanks and everything else that moves or stores fluids.",
            "Parts for moving structures: pistons, bearings, pulleys, chassis and the blocks that work on them.",
            "Track, stations, signals and parts for Create trains.",
            "Redstone parts of Create: links, latches, timers, displays and observers.",
            "Electricity for Create: generators, motors, storage and wiring that work with FE.",
            "Enchanting with liquid experience: blaze enchanters, templates and experience storage.",
            "Tools and equipment for working with Create machines.",
            "Components that go into the recipes of Create machines.",
            "Building and decoration blocks of Create."};

    private CreateShopSite() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(NS, path);
    }

    /** Registers the pages, the buy actions, the tile and the search entry. */
    static void register() {
        IntranetApi.registerPage(INDEX, CreateShopSite::index);
        IntranetApi.registerPageTree(GROUP, CreateShopSite::group);
        IntranetApi.registerPage(SEARCH, CreateShopSite::search);
        IntranetApi.registerPageTree(ARTICLE, CreateShopSite::article);
        // The three pages that render buy buttons share one handler; the landing page shows only
        // cards linking elsewhere, so it gets no buy action.
        IntranetApi.registerAction(GROUP, ACTION_BUY, CreateShopSite::buy);
        IntranetApi.registerAction(SEARCH, ACTION_BUY, CreateShopSite::buy);
        IntranetApi.registerAction(ARTICLE, ACTION_BUY, CreateShopSite::buy);

        // Tile and search entry follow the config flag. Older Intranet versions lack the
        // overloads with a supplier (LinkageError); there the flag only counts at start.
        BooleanSupplier shown = CreateShop::shown;
        // Icon: the Create cogwheel, else a piston
        var tileItem = stackOf("create:cogwheel");
        // stackOf returns ItemStack.EMPTY when create:cogwheel is not registered, which switches
        // the icon to a vanilla piston.
        Page.Tile tile = new Page.Tile(logo(), "intranet://create", null,
                tileItem.isEmpty() ? new ItemStack(Items.PISTON) : tileItem);
        try {
            IntranetApi.registerTile(tile, shown);
        } catch (LinkageError e) {
            Intranet.LOGGER.info("Intranet: older Intranet, the tile of {} follows the config only at start",
                    "intranet://create");
            if (shown.getAsBoolean()) IntranetApi.registerTile(tile);
        }
        PageText tagline = t("create_tagline",
                "Shafts, machines, trains and contraptions for Create and its add-ons, delivered at once");
        try {
            IntranetApi.registerSearchEntry("intranet://create", logo(), tagline, shown);
        } catch (LinkageError e) {
            Intranet.LOGGER.info(
                    "Intranet: older Intranet, the search entry of {} follows the config only at start",
                    "intranet://create");
            if (shown.getAsBoolean())
                IntranetApi.registerSearchEntry("intranet://create", logo(), tagline);
        }
    }

    /**
     * Every key gets the prefix "intranet.shop."; args fill the translation's placeholders, while
     * the English fallback already has the same values concatenated in, e.g. "Search: " + q.
     */
    private static PageText t(String key, String fallback, Object... args) {
        return PageText.translatable("intranet.shop." + key, args).fallback(fallback);
    }

    private static PageText logo() {
        return t("create_logo", "Create Shop");
    }

    private static PageText usd(long cents) {
        return PageText.literal(ShopUtil.usd(cents));
    }

    private static ItemStack stackOf(String id) {
        // tryParse gives null for a malformed id; the containsKey check turns an id of an absent
        // mod into ItemStack.EMPTY, so callers test isEmpty instead of receiving the registry's
        // default item.
        var rl = ResourceLocation.tryParse(id);
        return rl != null && BuiltInRegistries.ITEM.containsKey(rl)
                ? new ItemStack(BuiltInRegistries.ITEM.get(rl)) : ItemStack.EMPTY;
    }

    /** Item names stay localized through PageText.of, category and tier names are key + fallback. */
    private static PageText name(CreateShop.Article a) {
        return PageText.of(a.stack().getHoverName());
    }

    private static PageText categoryName(CreateShop.Category c) {
        // The ordinal picks the English fallback, and the category key builds the translation key,
        // e.g. "intranet.shop.create_cat_" followed by the key.
        return t("create_cat_" + c.key(), CATEGORY_FALLBACK[c.ordinal()]);
    }

    private static PageText tierName(CreateShop.Tier tier) {
        return t("create_tier_" + tier.key(), TIER_FALLBACK[tier.ordinal()]);
    }

    private static String groupUrl(CreateShop.Category c) {
        return "intranet://create/gruppe/" + c.key();
    }

    private static String articleUrl(CreateShop.Article a) {
        // Namespace and path become two separate segments, matching the two segments article()
        // requires in req.rest().
        return "intranet://create/artikel/" + a.id().getNamespace() + "/" + a.id().getPath();
    }

    /** Common page setup: header with logo, quick search and balance. */
    private static Page.Builder start(PageText title, PageRequest req, String query) {
        var b = Page.builder(title);
        // The balance is read from MoneyBridge for the requesting player on each render, and query
        // refills the search field so a results page shows what was searched.
        b.header(new Page.Header(logo(), MARK, "intranet://create", COLOR, ACCENT, SEARCH_URL,
                t("create_search", "Search shafts, machines, tracks ..."), query,
                usd(MoneyBridge.balance(req.player())), t("wallet", "Balance"), SEARCH_KEYS));
        return b;
    }

    /** Department chips, the current department marked. */
    private static void departmentChips(Page.Builder b, CreateShop.Category current) {
        List<Page.Chip> chips = new ArrayList<>();
        // Chips follow the iteration order of departments(); only the chip whose category equals
        // current is marked.
        for (var c : CreateShop.departments().keySet())
            chips.add(new Page.Chip(categoryName(c), groupUrl(c), c == current));
        // With no departments the whole chip row and its label are omitted.
        if (!chips.isEmpty()) b.chips(t("departments", "Departments"), chips);
    }

    /**
     * A compact tile with tier as subtitle and price, linking to the detail page; used for
     * featured and similar items.
     */
    private static Page.Card card(CreateShop.Article a) {
        return new Page.Card(a.stack(), name(a), tierName(a.tier()),
                usd(CreateShop.price(a)), null, null, articleUrl(a));
    }

    /** Landing page: banner with search, department cards and featured items. */
    static Page index(PageRequest req) {
        // Each renderer returns null when the shop is disabled, the same result as an unknown
        // path.
        if (!CreateShop.enabled()) return null;
        var b = start(logo(), req, "");
        List<CreateShop.Article> all = CreateShop.articles();
        List<CreateShop.Article> featured = new ArrayList<>();
        for (String id : FEATURED) {
            // Ids whose article lookup returns null are dropped, so featured can be shorter than
            // FEATURED; if only three resolve, the banner fan below shows three stacks.
            var a = CreateShop.article(ResourceLocation.tryParse(id));
            if (a != null) featured.add(a);
        }
        var fan = new ArrayList<ItemStack>();
        for (int i = 0; i < Math.min(5, featured.size()); i++) fan.add(featured.get(i).stack());
        b.banner(new Page.Banner(t("create_banner_title", "Everything that turns"),
                t("create_banner_text",
                        all.size() + " machines, parts and blocks in stock, delivered straight to your inventory.",
                        all.size()),
                COLOR, ACCENT, SEARCH_URL, t("banner_search", "What are you looking for?"),
                fan, SEARCH_KEYS));

        // An empty catalogue still gets header and banner but stops after the notice, before any
        // department or featured cards are built.
        if (all.isEmpty()) {
            b.notice(t("create_none", "Nothing on offer: Create is not installed on this server."),
                    "info");
            return b.build();
        }

        b.heading(t("departments", "Departments"), 2);
        List<Page.Card> departments = new ArrayList<>();
        for (var e : CreateShop.departments().entrySet()) {
            // Department icon from the category when present, else its first item
            var icon = stackOf(e.getKey().icon.toString());
            // get(0) relies on every department listed by departments() having at least one
            // article in stock.
            if (icon.isEmpty()) icon = CreateShop.stock(e.getKey()).get(0).stack();
            departments.add(new Page.Card(icon, categoryName(e.getKey()),
                    t("create_count", e.getValue() + " items", e.getValue()),
                    null, null, null, groupUrl(e.getKey())));
        }
        b.cards(departments, 5, 48);

        if (!featured.isEmpty()) {
            b.heading(t("create_featured", "Popular"), 2);
            List<Page.Card> cards = new ArrayList<>();
            for (var a : featured) cards.add(card(a));
            b.cards(cards, 4, 48);
        }

        b.text(t("create_footer",
                "Online shop for Create. Prices follow the cost of the materials and the tier. Paid from your bank account; an order must fit into your inventory."),
                "muted");
        return b.build();
    }

    /** Department page with paging and a tier chip row. */
    static Page group(PageRequest req) {
        // one trailing segment, the category key: intranet://create/gruppe/processing
        List<String> rest = req.rest();
        // The department page needs exactly one trailing segment; more or fewer, like an unknown
        // key from Category.of below, give null.
        if (!CreateShop.enabled() || rest.size() != 1) return null;
        var c = CreateShop.Category.of(rest.get(0));
        if (c == null) return null;
        List<CreateShop.Article> stock = CreateShop.stock(c);
        // Tiers in stock; the ?stufe parameter selects one of them
        Set<CreateShop.Tier> tiers = EnumSet.noneOf(CreateShop.Tier.class);
        for (var a : stock) tiers.add(a.tier());
        CreateShop.Tier filter = null;
        String wanted = req.param("stufe", "");
        // Only tiers present in this department can match, compared case-insensitively; an unknown
        // or out-of-stock tier leaves filter null and the full list shows.
        for (var t : tiers) if (t.key().equalsIgnoreCase(wanted)) filter = t;

        var b = start(categoryName(c), req, "");
        b.breadcrumb(List.of(new Page.Crumb(logo(), "intranet://create"),
                new Page.Crumb(categoryName(c), null)));
        departmentChips(b, c);

        // A tier row with one tier would filter nothing, so chips appear only when the department
        // spans two or more tiers.
        if (tiers.size() > 1) {
            List<Page.Chip> chips = new ArrayList<>();
            chips.add(new Page.Chip(t("create_all_tiers", "All"), groupUrl(c), filter == null));
            for (var t : tiers) chips.add(new Page.Chip(tierName(t),
                    groupUrl(c) + "?stufe=" + t.key(), t == filter));
            b.chips(t("create_tier", "Tier"), chips);
        }

        List<CreateShop.Article> lines = new ArrayList<>();
        for (var a : stock) {
            if (filter != null && a.tier() != filter) continue;
            lines.add(a);
        }
        // With a tier filter, the page parameter follows the filter parameter
        String base = groupUrl(c) + (filter == null ? "?" : "?stufe=" + filter.key() + "&");
        productList(b, req, lines, p -> base + "seite=" + p,
                t("empty", "Nothing on sale here today."), false);
        return b.build();
    }

    /** Search: name search plus mod/category keys from the filter chips. */
    static Page search(PageRequest req) {
        if (!CreateShop.enabled()) return null;
        String q = req.param("q", "").trim();
        // The query is trimmed and cut to 64 characters before it reaches the search, the title
        // and the paging links.
        if (q.length() > 64) q = q.substring(0, 64);
        Set<String> keys = new HashSet<>();
        for (String[] k : KEY_PARAMS)
            CreateShop.addKeys(keys, k[0], req.param(k[1], ""));
        var hits = CreateShop.search(q, keys);

        var b = start(t("search_title", "Search: " + q, q), req, q);
        b.breadcrumb(List.of(new Page.Crumb(logo(), "intranet://create"),
                new Page.Crumb(t("search_title", "Search: " + q, q), null)));
        b.heading(t("search_hits", hits.size() + " results for \"" + q + "\"", hits.size(), q), 2);
        // The paging links carry the name search and the active filter chips along
        String query = q;
        productList(b, req, hits, p -> searchPageUrl(p, query, req),
                q.length() < 2 && keys.isEmpty()
                        ? t("search_short", "Type at least two letters.")
                        : t("search_none", "Nothing found."), true);
        return b.build();
    }

    /**
     * Paging link of the search that keeps name search and filter chips,
     * e.g. intranet://create/suche?seite=2&q=creat&ci=command
     */
    private static String searchPageUrl(int page, String q, PageRequest req) {
        // The name query is always written, even when empty; only the filter keys are subject to
        // the length cap.
        StringBuilder url = new StringBuilder("intranet://create").append("/suche?seite=").append(page)
                .append("&q=").append(encode(q));
        // Caps the link at 512 characters; the rest of a parameter's keys is dropped once one no longer fits.
        for (String[] k : KEY_PARAMS) {
            boolean first = true;
            // A parameter like "a,,b" yields two keys: entries are trimmed and empty ones skipped,
            // the first kept key opens "&ci=" and later ones are joined with commas.
            for (String key : req.param(k[1], "").split(",")) {
                key = key.trim();
                if (key.isEmpty()) continue;
                String part = (first ? "&" + k[1] + "=" : ",") + encode(key);
                // break leaves only this parameter's loop; the following parameters are still
                // tried, and a shorter one may still fit.
                if (url.length() + part.length() > ShopUtil.MAX_URL) break;
                url.append(part);
                first = false;
            }
        }
        return url.toString();
    }

    /** URL-encodes a value inside the query. */
    private static String encode(String s) {
        // URLEncoder uses form encoding, so a space becomes "+".
        return java.net.URLEncoder.encode(s, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Shared body of department and search: quantity field, products and paging. */
    private static void productList(Page.Builder b, PageRequest req, List<CreateShop.Article> lines,
            IntFunction<String> pageUrl, PageText empty, boolean withDepartment) {
        if (lines.isEmpty()) {
            b.notice(empty, "info");
            return;
        }
        // Paging, 24 products per page
        int pages = (lines.size() + CreateShop.PER_PAGE - 1) / CreateShop.PER_PAGE;
        int page = ShopUtil.parsePage(req.param("seite", "1"), pages);

        // One quantity for all buy buttons of this page
        b.number("qty", t("qty", "Quantity per click"), 1, 1, CreateShop.MAX_QTY, null, null, null);
        List<Page.Product> products = new ArrayList<>();
        // For page 3 of 50 articles, from is 48 and the sublist covers indices 48 and 49; Math.min
        // keeps the last page short.
        int from = (page - 1) * CreateShop.PER_PAGE;
        for (var a : lines.subList(from, Math.min(lines.size(), from + CreateShop.PER_PAGE))) {
            products.add(new Page.Product(a.stack(), name(a), usd(CreateShop.price(a)),
                    withDepartment
                            ? PageText.concat(categoryName(a.category()), PageText.literal(" \u00b7 "), tierName(a.tier()))
                            : tierName(a.tier()),
                    t("buy", "Buy"), ACTION_BUY, CreateShop.buyParams(a), true));
        }
        b.products(products, 3);
        // Page chips appear only with two or more pages; pageUrl comes from the caller so each
        // link keeps the tier filter or the search query and filter chips.
        if (pages > 1) {
            List<Page.Chip> chips = new ArrayList<>();
            for (int p = 1; p <= pages; p++)
                chips.add(new Page.Chip(PageText.literal(Integer.toString(p)),
                        pageUrl.apply(p), p == page));
            b.chips(t("pages", "Page"), chips);
        }
    }

    /** Detail page: one item on offer, with specs and a quantity field. */
    static Page article(PageRequest req) {
        // namespace and path as trailing segments: intranet://create/artikel/create/mechanical_press
        List<String> rest = req.rest();
        // Two segments, namespace and path, with length caps checked before a ResourceLocation is
        // built; anything else gives null.
        if (!CreateShop.enabled() || rest.size() != 2
                || rest.get(0).length() > 64 || rest.get(1).length() > 128) return null;
        // An invalid namespace or path makes tryBuild return null, which is passed on to
        // CreateShop.article.
        var a = CreateShop.article(ResourceLocation.tryBuild(rest.get(0), rest.get(1)));
        if (a == null) return null;

        var b = start(name(a), req, "");
        b.breadcrumb(List.of(new Page.Crumb(logo(), "intranet://create"),
                new Page.Crumb(categoryName(a.category()), groupUrl(a.category())),
                new Page.Crumb(name(a), null)));

        // The detail banner has no search box and shows the single item as its fan.
        b.banner(new Page.Banner(name(a), description(a), COLOR, ACCENT,
                null, null, List.of(a.stack()), null));

        List<Page.Fact> facts = new ArrayList<>();
        facts.add(new Page.Fact(t("create_price", "Price"), usd(CreateShop.price(a)), null));
        facts.add(new Page.Fact(t("create_tier", "Tier"), tierName(a.tier()), null));
        facts.add(new Page.Fact(t("category", "Category"), categoryName(a.category()), null));
        facts.add(new Page.Fact(t("create_maker", "Made by"),
                PageText.literal(modName(a.id().getNamespace())), null));
        // Technical figures follow the four fixed facts: price, tier, category and maker.
        facts.addAll(technicalFacts(a));
        b.facts(facts);

        // Unlike the list pages, this quantity field carries its own buy button with this
        // article's action parameters.
        b.number("qty", t("qty_new", "Quantity"), 1, 1, CreateShop.MAX_QTY,
                t("buy", "Buy"), ACTION_BUY, CreateShop.buyParams(a));
        b.text(t("create_article_note",
                "Delivered straight to your inventory. Create goods cannot be sold back here."), "muted");

        List<Page.Card> similar = new ArrayList<>();
        for (var o : CreateShop.similar(a)) similar.add(card(o));
        // The heading is added only when there is at least one similar item, so an empty section
        // never shows.
        if (!similar.isEmpty()) {
            b.heading(t("create_similar", "Similar items"), 2);
            b.cards(similar, 5, 48);
        }
        return b.build();
    }

    /** The item's own description when it has one, else the category's; the category blurb is the fallback. */
    private static PageText description(CreateShop.Article a) {
        // Both branches fall back to the category blurb in English; desc() only decides whether a
        // per-item key is tried first.
        String fallback = CATEGORY_DESC_FALLBACK[a.category().ordinal()];
        if (!a.desc()) return t("create_cat_desc_" + a.category().key(), fallback);
        return PageText.translatable("intranet.shop.create_desc."
                + a.id().getNamespace() + "." + a.id().getPath()).fallback(fallback);
    }

    /** Technical figures of the article. Translation keys: {@code intranet.shop.create_spec_*}. */
    static List<Page.Fact> technicalFacts(CreateShop.Article a) {
        var out = new ArrayList<Page.Fact>();
        for (var e : a.specs().entrySet()) {
            String key = "create_spec_" + e.getKey();
            // An su_impact of zero reads "none"; a zero in any other spec is shown as the number
            // 0.
            PageText value = e.getKey().equals("su_impact") && e.getValue() == 0
                    ? t(key + "_none", "none")
                    : t(key + "_value", number(e.getValue()), number(e.getValue()));
            // The spec's raw key doubles as the English label when no translation exists.
            out.add(new Page.Fact(t(key, e.getKey()), value, null));
        }
        // Power facts appear only for articles with a positive FE output.
        if (a.fe() > 0) {
            out.add(new Page.Fact(t("create_spec_fe_out", "Power output"),
                    t("create_spec_fe_out_value",
                            number(a.fe()) + " FE/t at 256 RPM", number(a.fe())), null));
            // The config is read on every render, so a changed rate shows on the next page load.
            double perFe = ShopConfig.CREATE_PRICE_PER_FE.get();
            if (perFe > 0) {
                // The per-FE rate is in dollars and converted to whole cents: 0.25 becomes 25
                // cents before formatting.
                String rate = ShopUtil.usd(Math.round(perFe * 100));
                out.add(new Page.Fact(t("create_power_price", "Price basis"),
                        t("create_power_price_value", rate + " per FE/t of output", rate), null));
            }
        }
        return out;
    }

    /** Formats a spec figure: whole numbers without decimals, else up to two decimals. */
    private static String number(double v) {
        // Integral values below 1e15 print with grouping and no decimals, e.g. 1234.0 gives
        // "1,234"; others get two decimals with trailing zeros and a bare dot removed, e.g. 2.5
        // gives "2.50" and then "2.5". The bound keeps the long cast in range.
        return v == Math.rint(v) && Math.abs(v) < 1e15
                ? String.format(Locale.ROOT, "%,d", (long) v)
                : String.format(Locale.ROOT, "%,.2f", v).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /** Proper mod name for the facts table. */
    private static String modName(String namespace) {
        // Any namespace not listed, including create itself, is shown as "Create".
        return switch (namespace) {
            case "createaddition" -> "Create Crafts & Additions";
            case "create_new_age" -> "Create: New Age";
            case "create_enchantment_industry" -> "Create: Enchantment Industry";
            case "create_dragons_plus" -> "Create: Dragons Plus";
            default -> "Create";
        };
    }

    static ActionResult buy(PageRequest req) {
        // The purchase itself happens in CreateShop.buy with the player and the action's query;
        // this method only maps its outcome to a message.
        var r = CreateShop.buy(req.player(), req.query());
        return switch (r.outcome()) {
            // Success reloads the page so the header shows the new balance; count, localized item
            // name and total are the translation arguments.
            case OK -> ActionResult.reload(
                    t("bought", "Bought " + r.count() + "\u00d7 " + r.item().getHoverName().getString()
                                    + " for " + ShopUtil.usd(r.totalCents()) + ".",
                            r.count(), PageText.of(r.item().getHoverName()),
                            ShopUtil.usd(r.totalCents())),
                    "success");
            case BAD_QTY -> ActionResult.message(
                    t("err_qty", "Invalid quantity (1 to 64).", 64), "error");
            case NO_MONEY -> ActionResult.message(
                    t("create_err_money",
                            "Not enough money: this costs " + ShopUtil.usd(r.totalCents()) + ".",
                            ShopUtil.usd(r.totalCents())),
                    "error");
            // For NO_ROOM, r.count() is the number that still fits, not the number ordered.
            case NO_ROOM -> ActionResult.message(
                    t("create_err_room",
                            "Your inventory only has room for " + r.count() + ". Order fewer or make room.",
                            r.count()),
                    "error");
            // Every other outcome is reported as an item no longer on offer, prompting a reload.
            default -> ActionResult.message(
                    t("err_unknown", "This item is no longer offered - reload the page."),
                    "error");
        };
    }
}
