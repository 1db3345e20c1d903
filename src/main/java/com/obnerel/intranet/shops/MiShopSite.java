/*
 * Builds the pages of the Modern Industrialization shop inside the intranet browser and handles
 * their buy button. register() ties each page id to a builder and the shared buy handler, then
 * adds a start tile and a search entry. Every page starts from start(), which draws the header
 * with the player's balance. The department and search pages share productList() for paging and
 * buy rows, while the article page adds specs, description and related cards. All catalogue data,
 * prices and purchases come from MiShop; this class only formats them and turns request paths and
 * parameters back into lookups.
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
 * The Modern Industrialization shop: index, departments with tier filters, search,
 * article pages with technical data and the buy action. There is no sell-back.
 */
final class MiShopSite {
    private MiShopSite() {}

    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("mi", path); }

    private static final ResourceLocation INDEX   = id("index");
    /**
     * GROUP and ARTICLE are registered as page trees, so the path after them arrives in
     * req.rest(): one segment for a department, two for an article.
     */
    private static final ResourceLocation GROUP   = id("gruppe");
    private static final ResourceLocation SEARCH  = id("suche");
    private static final ResourceLocation ARTICLE = id("artikel");

    private static final String COLOR      = "#3a2a14"; // motor oil in the furnace light
    private static final String ACCENT     = "#d9822b"; // copper and hot metal
    private static final String MARK       = "MI";
    private static final String SEARCH_URL = "intranet://mi/suche?q=";
    private static final String ACTION_BUY = "buy";

    /** Translation key prefixes and their query parameters for the search key chips: items and blocks. */
    private static final String[][] KEY_PARAMS = {
            {"item.modern_industrialization.", "ii"},
            {"block.modern_industrialization.", "ib"}};
    /**
     * Each chip pairs a translation key prefix with the query parameter it fills; search() and
     * searchPageUrl() read the same parameters from KEY_PARAMS, so the two lists must stay in
     * step.
     */
    private static final List<Page.SearchKey> SEARCH_KEYS = List.of(
            KEY_PARAMS[0], KEY_PARAMS[1]).stream()
            .map(k -> new Page.SearchKey(k[0], k[1])).toList();

    /** Articles shown in the index banner and as popular items. */
    private static final String[] FEATURED = {
            "modern_industrialization:bronze_macerator",
            "modern_industrialization:electric_macerator",
            "modern_industrialization:electric_blast_furnace",
            "modern_industrialization:assembler",
            "modern_industrialization:lv_mv_transformer",
            "modern_industrialization:large_steam_boiler",
            "modern_industrialization:nuclear_reactor",
            "modern_industrialization:quantum_helmet"};

    /**
     * Both fallback arrays are read by the enum constant's ordinal, so they must keep the enum's
     * declaration order and have an entry for every constant; a constant past the end would throw
     * when its name is built.
     */
    private static final String[] CATEGORY_FALLBACK =
            {"Machines", "Multiblocks", "Casings", "Energy & cables", "Pipes", "Storage", "Components", "Tools"};
    private static final String[] TIER_FALLBACK =
            {"Steam", "LV", "MV", "HV", "EV", "Quantum"};

    /** Related articles shown on an article page. */
    static final int RELATED = 5;

    /**
     * The buy action is registered on each page that renders a buy control (department and search
     * lists, the article's quantity field), since an action is looked up under the page it was
     * sent from.
     */
    static void register() {
        IntranetApi.registerPage(INDEX, MiShopSite::index);
        IntranetApi.registerPageTree(GROUP, MiShopSite::group);
        IntranetApi.registerPage(SEARCH, MiShopSite::search);
        IntranetApi.registerPageTree(ARTICLE, MiShopSite::article);
        IntranetApi.registerAction(GROUP, ACTION_BUY, MiShopSite::buy);
        IntranetApi.registerAction(SEARCH, ACTION_BUY, MiShopSite::buy);
        IntranetApi.registerAction(ARTICLE, ACTION_BUY, MiShopSite::buy);

        BooleanSupplier shown = MiShop::shown;
        // The tile shows the electric macerator when that item is registered and a vanilla blast
        // furnace otherwise, so the tile still has an icon without the mod.
        ItemStack tileItem = stackOf("modern_industrialization:electric_macerator");
        Page.Tile tile = new Page.Tile(logo(), "intranet://mi", null,
                tileItem.isEmpty() ? new ItemStack(Items.BLAST_FURNACE) : tileItem);
        try {
            IntranetApi.registerTile(tile, shown);
        } catch (LinkageError e) { // older Intranet: the config check applies only at start
            Intranet.LOGGER.info("Intranet: older Intranet, the tile of {} follows the config only at start",
                    "intranet://mi");
            // In this branch the visibility check runs once, here, so a later config change
            // neither adds nor removes the tile until the next start.
            if (shown.getAsBoolean()) IntranetApi.registerTile(tile);
        }
        PageText tagline = t("mi_tagline",
                "Machines, multiblocks, cables and circuits for Modern Industrialization, delivered at once");
        try {
            IntranetApi.registerSearchEntry("intranet://mi", logo(), tagline, shown);
        } catch (LinkageError e) {
            Intranet.LOGGER.info("Intranet: older Intranet, the search entry of {} follows the config only at start",
                    "intranet://mi");
            if (shown.getAsBoolean()) IntranetApi.registerSearchEntry("intranet://mi", logo(), tagline);
        }
    }

    // ----- helpers -----

    private static PageText t(String key, String fallback, Object... args) {
        return PageText.translatable("intranet.shop." + key, args).fallback(fallback);
    }

    private static PageText logo() { return t("mi_logo", "MI Industrial Supply"); }

    /**
     * Prices are kept as whole cents and only turned into a dollar string here, through ShopUtil.
     */
    private static PageText usd(long cents) { return PageText.literal(ShopUtil.usd(cents)); }

    /** The catalogue stack of an item id string, empty when it is not installed. */
    private static ItemStack stackOf(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl != null && BuiltInRegistries.ITEM.containsKey(rl)
                ? new ItemStack(BuiltInRegistries.ITEM.get(rl)) : ItemStack.EMPTY;
    }

    private static PageText name(MiShop.Article a) { return PageText.of(a.stack().getHoverName()); }

    /**
     * The translation key uses the category's key, while the English fallback is picked by its
     * ordinal.
     */
    private static PageText categoryName(MiShop.Category c) {
        return t("mi_cat_" + c.key(), CATEGORY_FALLBACK[c.ordinal()]);
    }

    private static PageText tierName(MiShop.Tier tier) {
        return t("mi_tier_" + tier.key(), TIER_FALLBACK[tier.ordinal()]);
    }

    /**
     * group() parses this single path segment back with Category.of, so the key written here must
     * be one that method accepts.
     */
    private static String groupUrl(MiShop.Category c) { return "intranet://mi/gruppe/" + c.key(); }

    private static String articleUrl(MiShop.Article a) {
        // Namespace and path become two segments, which article() rebuilds with
        // ResourceLocation.tryBuild.
        return "intranet://mi/artikel/" + a.id().getNamespace() + "/" + a.id().getPath();
    }

    /**
     * The header is rebuilt on every request, so the balance shown is read from MoneyBridge for
     * the requesting player each time; query pre-fills the search field and is empty on every page
     * but search.
     */
    private static Page.Builder start(PageText title, PageRequest req, String query) {
        Page.Builder b = Page.builder(title);
        b.header(new Page.Header(logo(), MARK, "intranet://mi", COLOR, ACCENT, SEARCH_URL,
                t("mi_search", "Search machines, cables, circuits ..."), query,
                usd(MoneyBridge.balance(req.player())), t("wallet", "Balance"), SEARCH_KEYS));
        return b;
    }

    /** The departments as chips; the open one is marked current. */
    private static void departmentChips(Page.Builder b, MiShop.Category current) {
        List<Page.Chip> chips = new ArrayList<>();
        // Chips follow the iteration order of MiShop.departments(); when it has no entries no chip
        // row is added at all.
        for (MiShop.Category c : MiShop.departments().keySet())
            chips.add(new Page.Chip(categoryName(c), groupUrl(c), c == current));
        if (!chips.isEmpty()) b.chips(t("departments", "Departments"), chips);
    }

    private static Page.Card card(MiShop.Article a) {
        return new Page.Card(a.stack(), name(a), tierName(a.tier()), usd(MiShop.price(a)),
                null, null, articleUrl(a));
    }

    // ----- index -----

    static Page index(PageRequest req) {
        if (!MiShop.enabled()) return null;
        Page.Builder b = start(logo(), req, "");
        List<MiShop.Article> all = MiShop.articles();

        List<MiShop.Article> featured = new ArrayList<>();
        // Featured ids that MiShop has no article for are dropped silently, so the list can be
        // shorter than FEATURED or empty.
        for (String id : FEATURED) {
            MiShop.Article a = MiShop.article(ResourceLocation.tryParse(id));
            if (a != null) featured.add(a);
        }
        List<ItemStack> fan = new ArrayList<>();
        // The banner fans out at most the first five featured stacks; with three found articles it
        // shows three.
        for (int i = 0; i < Math.min(5, featured.size()); i++) fan.add(featured.get(i).stack());
        b.banner(new Page.Banner(t("mi_banner_title", "Everything for your factory"),
                t("mi_banner_text",
                        all.size() + " machines, parts and tools in stock, delivered straight to your inventory.", all.size()),
                COLOR, ACCENT, SEARCH_URL, t("banner_search", "What are you looking for?"), fan, SEARCH_KEYS));

        // With no articles the page stops after the banner and the notice, so no department or
        // featured section is built.
        if (all.isEmpty()) {
            b.notice(t("mi_none", "Nothing on offer: Modern Industrialization is not installed on this server."), "info");
            return b.build();
        }

        b.heading(t("departments", "Departments"), 2);
        List<Page.Card> departments = new ArrayList<>();
        for (Map.Entry<MiShop.Category, Integer> e : MiShop.departments().entrySet()) {
            ItemStack icon = stackOf(e.getKey().icon.toString());
            // When the category's own icon item is not registered, the first article of its stock
            // is used; this relies on every listed department having at least one article.
            if (icon.isEmpty()) icon = MiShop.stock(e.getKey()).get(0).stack();
            departments.add(new Page.Card(icon, categoryName(e.getKey()),
                    t("mi_count", e.getValue() + " items", e.getValue()), null, null, null, groupUrl(e.getKey())));
        }
        b.cards(departments, 5, 48);

        if (!featured.isEmpty()) {
            b.heading(t("mi_featured", "Popular"), 2);
            List<Page.Card> cards = new ArrayList<>();
            for (MiShop.Article a : featured) cards.add(card(a));
            b.cards(cards, 4, 48);
        }

        b.text(t("mi_footer",
                "Online shop for Modern Industrialization. Prices follow the cost of the materials and the "
                        + "tier. Paid from your bank account; an order must fit into your inventory."), "muted");
        return b.build();
    }

    // ----- department -----

    static Page group(PageRequest req) {
        // The path must be exactly one segment naming a known category; anything else yields no
        // page.
        List<String> rest = req.rest();
        if (!MiShop.enabled() || rest.size() != 1) return null;
        MiShop.Category c = MiShop.Category.of(rest.get(0));
        if (c == null) return null;
        List<MiShop.Article> stock = MiShop.stock(c);
        // An EnumSet iterates in enum order, so tier chips appear in tier order whatever the stock
        // order is.
        Set<MiShop.Tier> tiers = EnumSet.noneOf(MiShop.Tier.class);
        for (MiShop.Article a : stock) tiers.add(a.tier());
        MiShop.Tier filter = null;
        String wanted = req.param("stufe", "");
        // The stufe parameter is matched case-insensitively and only against tiers present in this
        // department, so a missing, unknown or absent tier leaves filter null and shows all lines.
        for (MiShop.Tier t : tiers) if (t.key().equalsIgnoreCase(wanted)) filter = t;

        Page.Builder b = start(categoryName(c), req, "");
        b.breadcrumb(List.of(new Page.Crumb(logo(), "intranet://mi"), new Page.Crumb(categoryName(c), null)));
        departmentChips(b, c);

        // tier filter chips, only when the department has more than one tier
        if (tiers.size() > 1) {
            List<Page.Chip> chips = new ArrayList<>();
            chips.add(new Page.Chip(t("mi_all_tiers", "All"), groupUrl(c), filter == null));
            for (MiShop.Tier t : tiers)
                chips.add(new Page.Chip(tierName(t), groupUrl(c) + "?stufe=" + t.key(), t == filter));
            b.chips(t("mi_tier", "Tier"), chips);
        }

        List<MiShop.Article> lines = new ArrayList<>();
        for (MiShop.Article a : stock) if (filter == null || a.tier() == filter) lines.add(a);
        // Paging links keep the tier filter: with a filter the page url becomes
        // groupUrl?stufe=key&seite=2, without one groupUrl?seite=2.
        String base = groupUrl(c) + (filter == null ? "?" : "?stufe=" + filter.key() + "&");
        productList(b, req, lines, p -> base + "seite=" + p,
                t("empty", "Nothing on sale here today."), false);
        return b.build();
    }

    // ----- search -----

    static Page search(PageRequest req) {
        if (!MiShop.enabled()) return null;
        // The query is trimmed and cut to 64 characters before it is searched, shown in the title
        // or written into paging urls.
        String q = req.param("q", "").trim();
        if (q.length() > 64) q = q.substring(0, 64);
        Set<String> keys = new HashSet<>();
        // Each key parameter is handed to MiShop.addKeys together with its translation prefix,
        // filling one shared set used by the search.
        for (String[] k : KEY_PARAMS) MiShop.addKeys(keys, k[0], req.param(k[1], ""));
        List<MiShop.Article> hits = MiShop.search(q, keys);

        Page.Builder b = start(t("search_title", "Search: " + q, q), req, q);
        b.breadcrumb(List.of(new Page.Crumb(logo(), "intranet://mi"),
                new Page.Crumb(t("search_title", "Search: " + q, q), null)));
        b.heading(t("search_hits", hits.size() + " results for \"" + q + "\"", hits.size(), q), 2);
        // The lambda below needs an effectively final variable, and q was reassigned above, so it
        // captures this copy.
        String query = q;
        productList(b, req, hits, p -> searchPageUrl(p, query, req),
                q.length() < 2 && keys.isEmpty() ? t("search_short", "Type at least two letters.")
                        : t("search_none", "Nothing found."), true);
        return b.build();
    }

    /** A search result url keeping text and active item chips, capped to the url limit. */
    private static String searchPageUrl(int page, String q, PageRequest req) {
        // The page number and the encoded text are always written; only the key chips are subject
        // to the length limit below.
        StringBuilder url = new StringBuilder("intranet://mi")
                .append("/suche?seite=").append(page).append("&q=").append(encode(q));
        for (String[] k : KEY_PARAMS) {
            boolean first = true;
            // Keys of one parameter are joined by commas after a single "&param=" prefix; for
            // ii=a,b the loop appends "&ii=a" and then ",b".
            for (String key : req.param(k[1], "").split(",")) {
                String kk = key.trim();
                if (kk.isEmpty()) continue;
                String part = (first ? "&" + k[1] + "=" : ",") + encode(kk);
                // The limit stops only the keys of the current parameter; the next parameter's
                // loop still tries its own keys, and its prefix is written with its first key that
                // fits.
                if (url.length() + part.length() > ShopUtil.MAX_URL) break;
                url.append(part);
                first = false;
            }
        }
        return url.toString();
    }

    private static String encode(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    // ----- product list -----

    private static void productList(Page.Builder b, PageRequest req, List<MiShop.Article> lines,
                                    IntFunction<String> pageUrl, PageText empty, boolean withDepartment) {
        // An empty list shows only the given notice: no quantity field, rows or page chips.
        if (lines.isEmpty()) {
            b.notice(empty, "info");
            return;
        }
        // The page count is a ceiling division: 25 lines with a PER_PAGE of 12 gives (25 + 11) /
        // 12 = 3 pages.
        int pages = (lines.size() + MiShop.PER_PAGE - 1) / MiShop.PER_PAGE;
        // The slice below expects parsePage to return a page between 1 and pages; a value outside
        // that range would make subList throw.
        int page = ShopUtil.parsePage(req.param("seite", "1"), pages);
        // One quantity field serves all buy buttons of the list, starting at 1 and bounded by
        // MiShop.MAX_QTY.
        b.number("qty", t("qty", "Quantity per click"), 1, 1, MiShop.MAX_QTY, null, null, null);
        List<Page.Product> products = new ArrayList<>();
        // Page 3 of the 25 lines above starts at index 24 and ends at min(25, 36), so it holds one
        // line.
        int from = (page - 1) * MiShop.PER_PAGE;
        // Search results can come from any department, so withDepartment prefixes the tier with
        // the category name; a department page shows the tier alone.
        for (MiShop.Article a : lines.subList(from, Math.min(lines.size(), from + MiShop.PER_PAGE)))
            products.add(new Page.Product(a.stack(), name(a), usd(MiShop.price(a)),
                    withDepartment ? PageText.concat(categoryName(a.category()), PageText.literal(" · "), tierName(a.tier()))
                            : tierName(a.tier()),
                    t("buy", "Buy"), ACTION_BUY, MiShop.buyParams(a), true));
        b.products(products, 3);
        // Page chips are added only when there is more than one page; each links through pageUrl,
        // which keeps the filter or search state.
        if (pages > 1) {
            List<Page.Chip> chips = new ArrayList<>();
            for (int p = 1; p <= pages; p++)
                chips.add(new Page.Chip(PageText.literal(Integer.toString(p)), pageUrl.apply(p), p == page));
            b.chips(t("pages", "Page"), chips);
        }
    }

    // ----- detail page -----

    static Page article(PageRequest req) {
        List<String> rest = req.rest();
        // Segment lengths are capped before the id is built, and tryBuild rejects characters a
        // resource location cannot hold.
        if (!MiShop.enabled() || rest.size() != 2
                || rest.get(0).length() > 64 || rest.get(1).length() > 128) return null;
        MiShop.Article a = MiShop.article(ResourceLocation.tryBuild(rest.get(0), rest.get(1)));
        if (a == null) return null;
        Page.Builder b = start(name(a), req, "");
        b.breadcrumb(List.of(new Page.Crumb(logo(), "intranet://mi"),
                new Page.Crumb(categoryName(a.category()), groupUrl(a.category())), new Page.Crumb(name(a), null)));
        b.banner(new Page.Banner(name(a), description(a), COLOR, ACCENT, null, null, List.of(a.stack()),
                null, List.of(picture(a))));
        // On the article page the quantity field carries the buy button itself instead of a
        // separate product row.
        b.number("qty", t("qty_new", "Quantity"), 1, 1, MiShop.MAX_QTY, t("buy", "Buy"), ACTION_BUY, MiShop.buyParams(a));
        List<Page.Fact> facts = new ArrayList<>();
        facts.add(new Page.Fact(t("mi_price", "Price"), usd(MiShop.price(a)), null));
        facts.add(new Page.Fact(t("mi_tier", "Tier"), tierName(a.tier()), null));
        facts.add(new Page.Fact(t("category", "Category"), categoryName(a.category()), null));
        facts.add(new Page.Fact(t("mi_maker", "Made by"), PageText.literal(modName(a.id().getNamespace())), null));
        List<Page.Fact> tech = technicalData(a);
        b.facts(facts);
        if (!tech.isEmpty()) {
            b.heading(t("mi_tech", "Technical data"), 3);
            b.facts(tech);
        }
        // articles with an FE output are priced by it: state the minimum price
        if (a.fe() > 0 && MiShop.pricePerFe() > 0) {
            b.text(t("mi_gen_note",
                    "Generators are priced by their output: at least " + ShopUtil.usd(feRateCents())
                            + " per FE/t of maximum output, here at least " + generatorFloor(a) + ".",
                    ShopUtil.usd(feRateCents()), generatorFloor(a)), "muted");
        }
        b.text(t("mi_article_note",
                "Delivered straight to your inventory. MI goods cannot be sold back here."), "muted");
        // At most RELATED articles are asked for; the section is left out when MiShop returns
        // none.
        List<MiShop.Article> related = MiShop.related(a, RELATED);
        if (!related.isEmpty()) {
            b.heading(t("mi_related", "Related items"), 2);
            List<Page.Card> cards = new ArrayList<>();
            for (MiShop.Article r : related) cards.add(card(r));
            b.cards(cards, 5, 48);
        }
        return b.build();
    }

    /** The article's item texture from textures/item, shown in the banner. */
    static Page.Picture picture(MiShop.Article a) {
        // The texture is looked up under the article's own namespace as textures/item/<path>.png,
        // so blocks without a texture of that name have no matching file.
        return new Page.Picture(ResourceLocation.fromNamespaceAndPath(a.id().getNamespace(),
                "textures/item/" + a.id().getPath() + ".png"), 1, 1);
    }

    /** The price of one FE/t of output, in cents. */
    private static long feRateCents() { return Math.round(MiShop.pricePerFe() * 100); }

    /** The lowest price of an article priced by its FE output. */
    private static String generatorFloor(MiShop.Article a) {
        // The small subtraction keeps floating error from adding a cent: for 100 FE/t at 0.07 the
        // product comes out as 700.0000000000001 and would ceil to 701, but with the epsilon it
        // gives 700.
        return ShopUtil.usd((long) Math.ceil(a.fe() * MiShop.pricePerFe() * 100 - 1e-6));
    }

    /**
     * Locale.ROOT keeps the grouping independent of the server locale: 12800 is always written as
     * 12,800.
     */
    private static String num(long n) { return String.format(Locale.ROOT, "%,d", n); }

    /** FE/t value of a spec, with the EU conversion. */
    private static PageText perTick(MiShop.Spec s) {
        // Both the FE and the EU value come from the spec itself, not from a conversion done here.
        return t("mi_val_power", num(s.fe()) + " FE/t (" + num(s.eu()) + " EU/t)", num(s.fe()), num(s.eu()));
    }

    private static PageText cableTier(String tier) {
        // The mod's own long cable tier name is used when a translation exists, otherwise the key
        // upper-cased, so "hv" reads HV.
        return PageText.translatable("cable_tier_long.modern_industrialization." + tier)
                .fallback(tier.toUpperCase(Locale.ROOT));
    }

    /** The article's technical data from its specs; empty when it has none. */
    static List<Page.Fact> technicalData(MiShop.Article a) {
        List<Page.Fact> out = new ArrayList<>();
        // Facts follow the order of the article's specs; a spec kind not listed here adds nothing.
        for (MiShop.Spec s : a.spec()) switch (s.kind()) {
            case "output" -> out.add(new Page.Fact(t("mi_spec_output", "Max. output"), perTick(s), null));
            case "recipe" -> {
                out.add(new Page.Fact(t("mi_spec_power", "Runs on"),
                        s.steam() ? t("mi_val_steam", "Steam (1 mB = 1 EU)")
                                : t("mi_val_electric", "Electricity (EU via MI cables)"), null));
                // For steam machines the EU figure is shown twice, once as EU/t and once as mB of
                // steam per tick, matching the 1 mB = 1 EU rate stated in the first fact.
                out.add(new Page.Fact(t("mi_spec_recipe", "Recipes up to"), s.steam()
                        ? t("mi_val_steam_t", num(s.eu()) + " EU/t (" + num(s.eu()) + " mB of steam/t)", num(s.eu()), num(s.eu()))
                        : perTick(s), null));
            }
            case "transfer" -> {
                // The cable tier fact is added only when the spec names a tier; the transfer or
                // capacity fact is added either way.
                if (s.tier() != null) out.add(new Page.Fact(t("mi_spec_cable_tier", "Cable tier"), cableTier(s.tier()), null));
                out.add(new Page.Fact(t("mi_spec_transfer", "Max. network transfer"), perTick(s), null));
            }
            case "capacity" -> {
                if (s.tier() != null) out.add(new Page.Fact(t("mi_spec_cable_tier", "Cable tier"), cableTier(s.tier()), null));
                out.add(new Page.Fact(t("mi_spec_capacity", "Capacity"), t("mi_val_energy", num(s.fe()) + " FE (" + num(s.eu()) + " EU)", num(s.fe()), num(s.eu())), null));
            }
            case "upgrade" -> out.add(new Page.Fact(t("mi_spec_upgrade", "Extra recipe power"),
                    PageText.concat(PageText.literal("+"), perTick(s)), null));
            case "coil" -> out.add(new Page.Fact(t("mi_spec_coil", "Blast furnace recipes up to"), perTick(s), null));
            case "tank" -> out.add(new Page.Fact(t("mi_spec_tank", "Fluid capacity"),
                    PageText.literal(num(s.amount()) + " mB"), null));
            case "barrel" -> out.add(new Page.Fact(t("mi_spec_barrel", "Capacity"),
                    t("mi_val_stacks", num(s.amount()) + " stacks of one item", num(s.amount())), null));
            case "pipe" -> out.add(new Page.Fact(t("mi_spec_pipe", "Item pipe speed"),
                    t("mi_val_items", "+" + s.amount() + " items / 3 s", num(s.amount())), null));
            default -> {}
        }
        // the energy price per FE/t for articles priced by their output
        if (a.fe() > 0 && MiShop.pricePerFe() > 0)
            out.add(new Page.Fact(t("mi_spec_fe_rate", "Energy price"),
                    t("mi_val_fe_rate", ShopUtil.usd(feRateCents()) + " per FE/t", ShopUtil.usd(feRateCents())),
                    ACCENT));
        return out;
    }

    /**
     * The branches are tried in order and the first match wins, so a more specific test must stay
     * above a broader one; for example a steam machine's recipe spec is checked before the boiler
     * and cable name tests.
     */
    static PageText description(MiShop.Article a) {
        String p = a.id().getPath();
        MiShop.Spec recipe = a.spec("recipe");
        PageText own;
        // Only the three generator branches assign own and fall through to the final return, which
        // adds the multiblock text for the Multiblocks category, so a large steam turbine gets
        // both sentences; every later branch returns at once.
        if (p.endsWith("steam_turbine"))
            own = t("mi_desc_steam_turbine", "Turns steam into energy (EU) for MI cable networks.");
        else if (p.endsWith("diesel_generator"))
            own = t("mi_desc_diesel_generator", "Burns liquid fuels such as diesel and turns them into energy (EU) for MI cable networks.");
        else if (p.equals("plasma_turbine"))
            own = t("mi_desc_plasma_turbine", "Turns helium plasma from the fusion reactor into energy (EU) for MI cable networks.");
        else if (recipe != null && recipe.steam())
            return t("mi_desc_steam_machine", "Early-game machine powered by steam from a boiler (1 mB of steam = 1 EU).");
        else if (recipe != null)
            return t("mi_desc_electric_machine", "Electric machine, powered with EU through MI cables. Upgrades raise the highest EU/t its recipes may use.");
        else if (p.endsWith("_boiler") && a.category() == MiShop.Category.MACHINES)
            return t("mi_desc_boiler", "Burns fuel to turn water into steam for steam machines.");
        else if (p.endsWith("water_pump"))
            return t("mi_desc_water_pump", "Produces water, for example for boilers.");
        else if (p.endsWith("_cable"))
            return t("mi_desc_cable", "Carries energy (EU): it can power blocks of any mod, but only takes energy from MI blocks and machines.");
        else if (a.spec("capacity") != null && p.endsWith("_battery"))
            return t("mi_desc_battery", "Put into a Portable Storage Unit, it adds " + num(a.spec("capacity").eu()) + " EU of capacity.",
                    num(a.spec("capacity").eu()));
        else if (p.endsWith("_storage_unit") && !p.startsWith("portable"))
            return t("mi_desc_storage_unit", "Stores energy (EU) for a cable network of its tier.");
        else if (p.equals("portable_storage_unit"))
            return t("mi_desc_portable_storage", "Portable energy storage: batteries put into it add capacity.");
        else if (p.endsWith("_transformer"))
            return t("mi_desc_transformer", "Connects cable networks of two different tiers.");
        else if (p.endsWith("item_pipe"))
            return t("mi_desc_item_pipe", "Moves items between inventories and machines; a motor in a connection makes it faster.");
        else if (p.endsWith("fluid_pipe"))
            return t("mi_desc_fluid_pipe", "Moves fluids between tanks and machines; each pipe network carries one fluid.");
        else if (p.equals("trash_can"))
            return t("mi_desc_trash_can", "Deletes any item or fluid sent into it.");
        else if (p.endsWith("_barrel"))
            return t("mi_desc_barrel", "Stores a large amount of a single item.");
        else if (p.endsWith("_tank") && !p.startsWith("configurable") && a.category() == MiShop.Category.STORAGE)
            return t("mi_desc_tank", "Stores a single fluid.");
        else if (a.spec("upgrade") != null)
            return t("mi_desc_upgrade", "Upgrade for electric machines: raises the highest EU/t their recipes may use by " + num(a.spec("upgrade").eu()) + " EU/t.",
                    num(a.spec("upgrade").eu()));
        else if (a.spec("pipe") != null)
            return t("mi_desc_motor", "Put into an item pipe connection, it moves " + num(a.spec("pipe").amount()) + " more items every 3 seconds.",
                    num(a.spec("pipe").amount()));
        else if (a.spec("coil") != null)
            return t("mi_desc_coil", "Heating coil for the Electric Blast Furnace: it decides up to which EU/t its recipes may run.");
        else if (p.equals("forge_hammer"))
            return t("mi_desc_forge_hammer", "Raises the yield of your ore blocks in the early game.");
        else if (p.endsWith("control_rod") || p.equals("cooling_cell"))
            return t("mi_desc_nuclear", "Component for the nuclear reactor.");
        else if (p.startsWith("packer_") && p.endsWith("_template"))
            return t("mi_desc_template", "Template for the Packer.");
        else return switch (a.category()) {
            case MULTIBLOCKS -> p.equals("steam_blast_furnace") ? join(multiblockText(),
                    t("mi_desc_steam_blast_furnace", "Recipes of 3 and 4 EU/t need at least one steel or better hatch."))
                    : multiblockText();
            case STRUCTURE -> p.endsWith("_hatch")
                    ? t("mi_desc_hatch", "Hatch for MI multiblocks: lets items, fluids or energy in or out of the structure.")
                    : t("mi_desc_casing", "Building block for MI multiblocks.");
            case STORAGE -> t("mi_desc_storage", "Storage block from Modern Industrialization.");
            case COMPONENTS -> t("mi_desc_component", "Component for crafting MI machines and multiblocks.");
            case TOOLS -> t("mi_desc_tool", "Tool or equipment from Modern Industrialization.");
            default -> t("mi_desc_other", "From Modern Industrialization.");
        };
        return a.category() == MiShop.Category.MULTIBLOCKS ? join(own, multiblockText()) : own;
    }

    private static PageText multiblockText() {
        return t("mi_desc_multiblock", "Multiblock controller: build the structure around it from the casings and hatches of the Casings department.");
    }

    private static PageText join(PageText first, PageText second) {
        return PageText.concat(first, PageText.literal(" "), second);
    }

    private static String modName(String namespace) {
        return "Modern Industrialization";
    }

    // ----- action -----

    static ActionResult buy(PageRequest req) {
        // MiShop.buy reads the article and quantity from the request query, built by
        // MiShop.buyParams on the page, and does the checks and the payment; this method only
        // turns its outcome into a message.
        MiShop.Result r = MiShop.buy(req.player(), req.query());
        return switch (r.outcome()) {
            // A successful purchase answers with a reload and a success message naming the count,
            // the item and the total paid.
            case OK -> ActionResult.reload(
                    t("bought", "Bought " + r.count() + "× " + r.item().getHoverName().getString()
                            + " for " + ShopUtil.usd(r.totalCents()) + ".", r.count(),
                            PageText.of(r.item().getHoverName()), ShopUtil.usd(r.totalCents())), "success");
            case BAD_QTY -> ActionResult.message(
                    t("err_qty", "Invalid quantity (1 to 64).", 64), "error");
            case NO_MONEY -> ActionResult.message(
                    t("mi_err_money", "Not enough money: this costs " + ShopUtil.usd(r.totalCents()) + ".",
                            ShopUtil.usd(r.totalCents())), "error");
            // On NO_ROOM the result's count is the number of items the inventory can still take.
            case NO_ROOM -> ActionResult.message(
                    t("mi_err_room", "Your inventory only has room for " + r.count() + ". Order fewer or make room.", r.count()), "error");
            // Every other outcome, including an article that is no longer offered, shows the same
            // error asking for a reload.
            default -> ActionResult.message(
                    t("err_unknown", "This item is no longer offered - reload the page."), "error");
        };
    }
}
