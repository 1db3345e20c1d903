/*
 * Builds and registers an intranet shop site for the ae2-family mods: a start page, department
 * pages under gruppe/<key>, a search page and per-article detail pages, plus one buy action bound
 * to the department, search and article routes. Each page handler returns null when the shop is
 * disabled or the path is malformed, and otherwise begins with start(), which draws the shared
 * header with the player's current balance. The department and search pages hand their articles to
 * productList, which pages them and builds page links through a caller-supplied URL function. This
 * lets department pages keep the tier filter and search pages keep the query and key parameters.
 * Purchases are delegated to Ae2Shop.buy, and its outcome becomes either a page reload or an error
 * message.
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
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The AE2 shop's pages on the intranet.
 *
 * <p>One register() call adds everything this shop offers: its start page, its pages,
 * its buy action, its tile and its search entry.</p>
 *
 * <p>The URLs use German path words: gruppe/ for departments, suche/ for the search
 * and artikel/ for single articles.</p> */
final class Ae2ShopSite {

    private Ae2ShopSite() {}

    /**
     * Action name shared by the three registerAction calls and every buy button, so all of them
     * must use this one constant.
     */
    private static final String ACTION_BUY = "buy";

    private static final String COLOR = "#2a1f4a"; // header and banner colour
    private static final String ACCENT = "#8b5cf6"; // header and banner accent
    /**
     * Short text mark shown in the header beside the logo.
     */
    private static final String MARK = "AE";

    /** Target of the search box; the query is appended. */
    private static final String SEARCH_URL = "intranet://ae2/suche?q=";

    /**
     * Every route the site registers lives in the ae2 namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("ae2", path);
    }

    /**
     * GROUP and ARTICLE are registered as page trees, so the path segments after them reach the
     * handlers through req.rest().
     */
    private static final ResourceLocation INDEX = id("index");
    private static final ResourceLocation GROUP = id("gruppe"); // gruppe/<key>
    private static final ResourceLocation SEARCH = id("suche"); // /suche
    private static final ResourceLocation ARTICLE = id("artikel"); // /artikel/<namespace>/<path>

    /** Translation key prefix and its query parameter for the advanced search. */
    private static final String[][] KEY_PARAMS = {
            {"item.ae2.", "ai"}, {"block.ae2.", "ab"},
            {"item.extendedae.", "ei"}, {"block.extendedae.", "eb"},
            {"item.megacells.", "mi"}, {"block.megacells.", "mb"},
            {"item.appflux.", "fi"}, {"block.appflux.", "fb"},
            {"item.appmek.", "ki"},
            {"item.ae2wtlib.", "wi"},
    };

    /**
     * Built from KEY_PARAMS in the same order, so the header's advanced keys match the parameters
     * that search() and searchPageUrl read.
     */
    private static final List<Page.SearchKey> SEARCH_KEYS;
    static {
        var keys = new ArrayList<Page.SearchKey>();
        for (var key : KEY_PARAMS) keys.add(new Page.SearchKey(key[0], key[1]));
        // List.copyOf yields an unmodifiable list, which every header and banner then shares.
        SEARCH_KEYS = List.copyOf(keys);
    }

    /** The items shown as popular on the front page; ids that are not on offer are skipped. */
    private static final String[] FEATURED = {
            "ae2:controller", "ae2:drive", "ae2:item_storage_cell_64k",
            "ae2:molecular_assembler", "ae2:wireless_crafting_terminal", "ae2:quantum_ring",
            "extendedae:ex_pattern_provider", "megacells:item_storage_cell_1m",
    };

    /** Fallback display name of each department; index follows Category's declaration order. */
    private static final String[] CATEGORY_FALLBACK = {
            "Devices", "Cables", "Buses & panels", "Storage & cells", "Autocrafting",
            "Terminals & wireless", "Components & cards", "Tools",
    };

    /** The same for the tiers; index follows Tier's declaration order. */
    private static final String[] TIER_FALLBACK = {
            "Early", "Network", "Advanced", "MEGA", "Endgame",
    };

    /** Registers the pages, the buy action, the tile and the search entry. */
    static void register() {
        IntranetApi.registerPage(INDEX, Ae2ShopSite::index);
        IntranetApi.registerPageTree(GROUP, Ae2ShopSite::group);
        IntranetApi.registerPage(SEARCH, Ae2ShopSite::search);
        IntranetApi.registerPageTree(ARTICLE, Ae2ShopSite::article);
        // The buy action is bound only to the routes that show buy buttons; the start page's cards
        // just link to article pages.
        IntranetApi.registerAction(GROUP, ACTION_BUY, Ae2ShopSite::buy);
        IntranetApi.registerAction(SEARCH, ACTION_BUY, Ae2ShopSite::buy);
        IntranetApi.registerAction(ARTICLE, ACTION_BUY, Ae2ShopSite::buy);

        // Older Intranet versions lack the variant with a visibility supplier.
        BooleanSupplier shown = Ae2Shop::shown;
        // If ae2:controller is not registered, stackOf returns EMPTY and the tile uses an amethyst
        // block instead, so the tile always has an icon.
        var tileItem = stackOf("ae2:controller");
        var tile = new Page.Tile(logo(), "intranet://ae2", null,
                tileItem.isEmpty() ? new ItemStack(Items.AMETHYST_BLOCK) : tileItem);
        // With the supplier, visibility follows Ae2Shop.shown each time it is asked; the
        // LinkageError is what the JVM throws when the called method is absent at run time.
        try {
            IntranetApi.registerTile(tile, shown);
        } catch (LinkageError e) {
            Intranet.LOGGER.info("Intranet: older Intranet, the tile of {} follows the config only at start", "intranet://ae2");
            if (shown.getAsBoolean()) IntranetApi.registerTile(tile); // decided once, at start
        }
        // Gated like the tile.
        PageText tagline = t("ae2_tagline",
                "ME networks, storage cells and autocrafting for Applied Energistics 2, delivered at once");
        // Same fallback pattern as the tile: live visibility when supported, otherwise a single
        // decision at start.
        try {
            IntranetApi.registerSearchEntry("intranet://ae2", logo(), tagline, shown);
        } catch (LinkageError e) {
            Intranet.LOGGER.info("Intranet: older Intranet, the search entry of {} follows the config only at start", "intranet://ae2");
            if (shown.getAsBoolean()) IntranetApi.registerSearchEntry("intranet://ae2", logo(), tagline);
        }
    }

    /**
     * Keys get the intranet.shop. prefix, so t("ae2_logo", "AE2 Shop") looks up
     * intranet.shop.ae2_logo and shows "AE2 Shop" when no translation exists; args fill the
     * translation's placeholders.
     */
    private static PageText t(String key, String fallback, Object... args) {
        return PageText.translatable("intranet.shop." + key, args).fallback(fallback);
    }

    private static PageText logo() {
        return t("ae2_logo", "AE2 Shop");
    }

    /**
     * Prices are kept in cents and formatted by ShopUtil.usd.
     */
    private static PageText usd(long cents) {
        return PageText.literal(ShopUtil.usd(cents));
    }

    /**
     * A malformed id makes tryParse return null, and the containsKey check turns an unregistered
     * id into EMPTY as well, so callers only need to test isEmpty().
     */
    private static ItemStack stackOf(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null || !BuiltInRegistries.ITEM.containsKey(rl)
                ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(rl));
    }

    /** The article's in-game name. */
    private static PageText name(Ae2Shop.Article a) {
        return PageText.of(a.stack().getHoverName());
    }

    private static PageText categoryName(Ae2Shop.Category c) {
        // Indexes the fallback array by ordinal, so a new Category constant needs a matching
        // CATEGORY_FALLBACK entry or this throws ArrayIndexOutOfBoundsException.
        return t("ae2_cat_" + c.key(), CATEGORY_FALLBACK[c.ordinal()]);
    }

    private static PageText tierName(Ae2Shop.Tier tier) {
        // Same ordinal rule: TIER_FALLBACK must keep one entry per Tier constant.
        return t("ae2_tier_" + tier.key(), TIER_FALLBACK[tier.ordinal()]);
    }

    private static String groupUrl(Ae2Shop.Category c) {
        return "intranet://ae2/gruppe/" + c.key();
    }

    private static String articleUrl(Ae2Shop.Article a) {
        return "intranet://ae2/artikel/" + a.id().getNamespace() + "/" + a.id().getPath();
    }

    /** The shop's header on every page: logo, mark, colours, the search box with its
     *  advanced keys, and the player's balance. */
    private static Page.Builder start(PageText title, PageRequest req, String query) {
        var b = Page.builder(title);
        // query pre-fills the search box; the balance is read from MoneyBridge on every request,
        // so it is current after a purchase reload.
        b.header(new Page.Header(logo(), MARK, "intranet://ae2", COLOR, ACCENT, SEARCH_URL,
                t("ae2_search", "Search cells, cables, terminals ..."), query,
                usd(MoneyBridge.balance(req.player())), t("wallet", "Balance"), SEARCH_KEYS));
        return b;
    }

    /** The department chips of a group page; the current department is marked active. */
    private static void departmentChips(Page.Builder b, Ae2Shop.Category current) {
        var chips = new ArrayList<Page.Chip>();
        // One chip per department, in the order of the departments() map; an empty map adds no
        // chip row at all.
        for (var c : Ae2Shop.departments().keySet())
            chips.add(new Page.Chip(categoryName(c), groupUrl(c), c == current));
        if (!chips.isEmpty()) b.chips(t("departments", "Departments"), chips);
    }

    private static Page.Card card(Ae2Shop.Article a) {
        return new Page.Card(a.stack(), name(a), tierName(a.tier()), usd(Ae2Shop.price(a)), null, null,
                articleUrl(a));
    }

    /** The start page: banner, quick picks and the department overview. */
    static Page index(PageRequest req) {
        // A null result, used by all handlers, means no page is produced for this request.
        if (!Ae2Shop.enabled()) return null;
        var b = start(logo(), req, "");
        var all = Ae2Shop.articles();

        var featured = new ArrayList<Ae2Shop.Article>();
        for (String id : FEATURED) {
            // Ids with no matching article are skipped, and the rest keep FEATURED's order.
            var a = Ae2Shop.article(ResourceLocation.tryParse(id));
            if (a != null) featured.add(a);
        }
        var fan = new ArrayList<ItemStack>();
        // The banner fan shows at most the first five featured articles.
        for (int i = 0; i < Math.min(5, featured.size()); i++) fan.add(featured.get(i).stack());
        b.banner(new Page.Banner(
                t("ae2_banner_title", "Everything for your ME network"),
                t("ae2_banner_text",
                        all.size() + " devices, cells and parts in stock, delivered straight to your inventory.", all.size()),
                COLOR, ACCENT, SEARCH_URL,
                t("banner_search", "What are you looking for?"), fan, SEARCH_KEYS));

        // Returns after the banner, so a shop with no articles still shows the header and banner
        // but no departments.
        if (all.isEmpty()) {
            b.notice(t("ae2_none", "Nothing on offer: Applied Energistics 2 is not installed on this server."), "info");
            return b.build();
        }

        b.heading(t("departments", "Departments"), 2);
        var departments = new ArrayList<Page.Card>();
        for (var e : Ae2Shop.departments().entrySet()) {
            // Without the icon item the department shows its first article.
            var icon = stackOf(e.getKey().icon.toString());
            // Relies on stock() holding at least one article for every department that
            // departments() lists; otherwise get(0) throws.
            if (icon.isEmpty()) icon = Ae2Shop.stock(e.getKey()).get(0).stack();
            departments.add(new Page.Card(icon, categoryName(e.getKey()),
                    t("ae2_count", e.getValue() + " items", e.getValue()), null, null, null, groupUrl(e.getKey())));
        }
        b.cards(departments, 5, 48);

        // When no featured id is on offer, the whole Popular section, heading included, is left
        // out.
        if (!featured.isEmpty()) {
            b.heading(t("ae2_featured", "Popular"), 2);
            var cards = new ArrayList<Page.Card>();
            for (var a : featured) cards.add(card(a));
            b.cards(cards, 4, 48);
        }
        b.text(t("ae2_footer", "Online shop for Applied Energistics 2. "
                + "Prices follow the cost of the materials and the tier. Paid from your bank account; "
                + "an order must fit into your inventory."), "muted");
        return b.build();
    }

    /** Everything one department sells, optionally filtered to one tier. */
    static Page group(PageRequest req) {
        var rest = req.rest();
        // Exactly one segment must follow gruppe/; deeper or empty paths yield no page.
        if (!Ae2Shop.enabled() || rest.size() != 1) return null;
        // An unknown department key yields no page.
        var c = Ae2Shop.Category.of(rest.get(0));
        if (c == null) return null;
        var stock = Ae2Shop.stock(c);

        // Tier chips are only shown while several tiers are mixed in the department.
        var tiers = EnumSet.noneOf(Ae2Shop.Tier.class);
        // Only tiers actually in stock are collected, and EnumSet iterates them in declaration
        // order, so the tier chips follow Tier's order.
        for (var a : stock) tiers.add(a.tier());
        Ae2Shop.Tier filter = null;
        String wanted = req.param("stufe", "");
        // The stufe parameter matches case-insensitively, and only against tiers present here; an
        // unknown or absent tier leaves filter null, which shows all articles.
        for (var t : tiers) if (t.key().equalsIgnoreCase(wanted)) filter = t;

        var b = start(categoryName(c), req, "");
        b.breadcrumb(List.of(new Page.Crumb(logo(), "intranet://ae2"),
                new Page.Crumb(categoryName(c), null)));
        departmentChips(b, c);

        if (tiers.size() > 1) {
            var chips = new ArrayList<Page.Chip>();
            chips.add(new Page.Chip(t("ae2_all_tiers", "All"), groupUrl(c), filter == null));
            for (var t : tiers)
                chips.add(new Page.Chip(tierName(t), groupUrl(c) + "?stufe=" + t.key(), t == filter));
            b.chips(t("ae2_tier", "Tier"), chips);
        }

        var lines = new ArrayList<Ae2Shop.Article>();
        for (var a : stock) if (filter == null || a.tier() == filter) lines.add(a);
        // The tier filter stays in the page links.
        String base = groupUrl(c) + (filter == null ? "?" : "?stufe=" + filter.key() + "&");
        // withDepartment is false because every line belongs to the department already shown in
        // the title.
        productList(b, req, lines, p -> base + "seite=" + p, t("empty", "Nothing on sale here today."),
                false);
        return b.build();
    }

    /** The search page: results across every department, by search word and the
     *  advanced key parameters. */
    static Page search(PageRequest req) {
        if (!Ae2Shop.enabled()) return null;
        // The query is trimmed and cut to 64 characters before it reaches the title, the heading
        // and every page link.
        String q = req.param("q", "").trim();
        if (q.length() > 64) q = q.substring(0, 64);
        var keys = new HashSet<String>();
        // Each key parameter is added with its translation prefix into one set, and the search
        // matches against that set.
        for (var k : KEY_PARAMS) Ae2Shop.addKeys(keys, k[0], req.param(k[1], ""));
        var hits = Ae2Shop.search(q, keys);
        var b = start(t("search_title", "Search: " + q, q), req, q);
        b.breadcrumb(List.of(new Page.Crumb(logo(), "intranet://ae2"),
                new Page.Crumb(t("search_title", "Search: " + q, q), null)));
        b.heading(t("search_hits", hits.size() + " results for \"" + q + "\"", hits.size(), q), 2);
        // q is reassigned above, so the lambda needs this effectively final copy.
        String query = q;
        // The two-letter hint appears only when the query is shorter than two characters and no
        // key parameter is set, for example q="a" with no keys; otherwise the empty message is
        // "Nothing found."
        productList(b, req, hits, p -> searchPageUrl(p, query, req),
                q.length() < 2 && keys.isEmpty() ? t("search_short", "Type at least two letters.") : t("search_none", "Nothing found."),
                true);
        return b.build();
    }

    /** The page links carry the whole search state along: the search word, the key
     *  parameters and the page. */
    private static String searchPageUrl(int page, String q, PageRequest req) {
        // The page number comes first and the query is always included, even when it is empty.
        var url = new StringBuilder("intranet://ae2").append("/suche?seite=").append(page)
                .append("&q=").append(encode(q));
        for (var k : KEY_PARAMS) {
            boolean first = true;
            // Key values are comma-separated: blank values are skipped, the parameter name is
            // written once before its first kept value, and each value is encoded on its own while
            // the commas stay raw.
            for (String key : req.param(k[1], "").split(",")) {
                key = key.trim();
                if (key.isEmpty()) continue;
                String part = (first ? "&" + k[1] + "=" : ",") + encode(key);
                // The break leaves only this parameter's loop, so later key parameters are still
                // tried and may still fit.
                if (url.length() + part.length() > ShopUtil.MAX_URL) break; // keep the link at 512 characters at most
                url.append(part);
                first = false;
            }
        }
        return url.toString();
    }

    /**
     * Form-style UTF-8 encoding, so a space becomes '+' and a comma becomes %2C inside a value.
     */
    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Paged list of products with one shared quantity field and a buy button on each. */
    private static void productList(Page.Builder b, PageRequest req, List<Ae2Shop.Article> lines,
                                    IntFunction<String> pageUrl, PageText empty, boolean withDepartment) {
        // An empty list shows only the notice, with no quantity field and no page links.
        if (lines.isEmpty()) {
            b.notice(empty, "info");
            return;
        }
        // Rounds the page count up; for example, 25 articles at 12 per page give 3 pages, and page
        // 3 starts at index 24 with one article.
        int pages = (lines.size() + Ae2Shop.PER_PAGE - 1) / Ae2Shop.PER_PAGE;
        // The seite parameter is parsed with pages as its bound.
        int page = ShopUtil.parsePage(req.param("seite", "1"), pages);

        // Quantity is one number shared by the whole list.
        b.number("qty", t("qty", "Quantity per click"), 1, 1, Ae2Shop.MAX_QTY, null, null, null);

        var products = new ArrayList<Page.Product>();
        int from = (page - 1) * Ae2Shop.PER_PAGE;
        // Math.min cuts the last page short instead of reading past the end of the list.
        for (var a : lines.subList(from, Math.min(lines.size(), from + Ae2Shop.PER_PAGE)))
            products.add(new Page.Product(a.stack(), name(a), usd(Ae2Shop.price(a)),
                    withDepartment ? PageText.concat(categoryName(a.category()), PageText.literal(" · "),
                            tierName(a.tier()))
                            : tierName(a.tier()),
                    t("buy", "Buy"), ACTION_BUY, Ae2Shop.buyParams(a), true));
        b.products(products, 3);

        // Page chips appear only when there is more than one page; each link comes from pageUrl,
        // and the current page is marked active.
        if (pages > 1) {
            var chips = new ArrayList<Page.Chip>();
            for (int p = 1; p <= pages; p++)
                chips.add(new Page.Chip(PageText.literal(Integer.toString(p)), pageUrl.apply(p), p == page));
            b.chips(t("pages", "Page"), chips);
        }
    }

    /** One product's detail page: the item, its specifications and the purchase form. */
    static Page article(PageRequest req) {
        var rest = req.rest();
        // The path needs exactly a namespace segment and a path segment, and both are
        // length-checked before a location is built from them.
        if (!Ae2Shop.enabled() || rest.size() != 2
                || rest.get(0).length() > 64 || rest.get(1).length() > 128) return null;
        // tryBuild returns null when either segment has characters not allowed in a resource
        // location.
        var a = Ae2Shop.article(ResourceLocation.tryBuild(rest.get(0), rest.get(1)));
        if (a == null) return null;
        var b = start(name(a), req, "");
        b.breadcrumb(List.of(new Page.Crumb(logo(), "intranet://ae2"),
                new Page.Crumb(categoryName(a.category()), groupUrl(a.category())),
                new Page.Crumb(name(a), null)));
        b.heading(name(a), 1);

        var facts = new ArrayList<Page.Fact>();
        facts.add(new Page.Fact(t("ae2_price", "Price"), usd(Ae2Shop.price(a)), null));
        facts.add(new Page.Fact(t("ae2_tier", "Tier"), tierName(a.tier()), null));
        facts.add(new Page.Fact(t("category", "Category"), categoryName(a.category()), null));
        facts.add(new Page.Fact(t("ae2_maker", "Made by"), PageText.literal(modName(a.id().getNamespace())), null));
        // Held in a local so the column lambda captures one stack.
        var goods = a.stack();
        b.columns(left -> left.item(goods, 96, "center", true),
                right -> right.facts(facts));

        // Unlike the shared field in productList, this quantity field carries its own buy button
        // and this article's buy parameters.
        b.number("qty", t("qty_new", "Quantity"), 1, 1, Ae2Shop.MAX_QTY,
                t("buy", "Buy"), ACTION_BUY, Ae2Shop.buyParams(a));
        b.text(t("ae2_article_note", "Delivered straight to your inventory. AE2 goods cannot be sold back here."), "muted");
        return b.build();
    }

    /**
     * Namespaces not listed here, including ae2 itself, show as Applied Energistics 2.
     */
    private static String modName(String namespace) {
        return switch (namespace) {
            case "extendedae" -> "ExtendedAE";
            case "megacells" -> "MEGA Cells";
            case "appflux" -> "Applied Flux";
            case "appmek" -> "Applied Mekanistics";
            case "ae2wtlib" -> "AE2WTLib";
            default -> "Applied Energistics 2";
        };
    }

    /** The buy action of the list and detail pages - see Ae2Shop#buy for the purchase itself. */
    static ActionResult buy(PageRequest req) {
        // The whole request query is passed on, so Ae2Shop.buy reads the parameters sent by the
        // button.
        var r = Ae2Shop.buy(req.player(), req.query());
        return switch (r.outcome()) {
            // On success the page reloads, which redraws the header with the lowered balance.
            case OK -> ActionResult.reload(t("bought", "Bought " + r.count() + "× "
                    + r.item().getHoverName().getString() + " for " + ShopUtil.usd(r.totalCents()) + ".",
                    r.count(), PageText.of(r.item().getHoverName()), ShopUtil.usd(r.totalCents())), "success");
            // The 64 fills the translation's placeholder and matches the number in the fallback
            // text.
            case BAD_QTY -> ActionResult.message(t("err_qty", "Invalid quantity (1 to 64).",
                    64), "error");
            case NO_MONEY -> ActionResult.message(t("ae2_err_money",
                    "Not enough money: this costs " + ShopUtil.usd(r.totalCents()) + ".",
                    ShopUtil.usd(r.totalCents())), "error");
            // Here r.count() is how many items still fit in the inventory, not the amount ordered.
            case NO_ROOM -> ActionResult.message(t("ae2_err_room",
                    "Your inventory only has room for " + r.count() + ". Order fewer or make room.", r.count()),
                    "error");
            // Every other outcome, such as an article that is no longer offered, is shown as this
            // message.
            default -> ActionResult.message(t("err_unknown", "This item is no longer offered - reload the page."), "error");
        };
    }
}
