package com.obnerel.intranet.shops;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnerel.intranet.Intranet;
import com.obnerel.intranet.compat.MoneyBridge;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/**
 * <p>The AE2 site sells the items of a price table bundled as a resource
 * ({@code ae2_shop.json}). Each row carries the item's own worth, its tier, its
 * department and the parts of its recipe, which are other rows of the same table.</p>
 *
 * <p>The economy: <b>basic = own x tier factor</b>, <b>assembled = max(sum of the
 * parts, own x factor + sum of the parts)</b>, never below 1. The tier factors come
 * from the shop config.</p>
 */
public final class Ae2Shop {

    private Ae2Shop() {}

    public static final String SITE = "ae2";
    public static final String URL = "intranet://ae2";

    /** The resource holding the price table of the site. */
    public static final String TABLE = "/intranet_shops/ae2_shop.json";

    /** <p>Max goods per basket line.</p> */
    public static final int MAX_QTY = 64;

    /** <p>Articles per catalogue page.</p> */
    public static final int PER_PAGE = 24;

    public static final String P_ITEM = "id";
    public static final String QTY = "qty";

    /**
     * <p>The economic tier of an article: each tier has its own price factor.</p>
     */
    public enum Tier {
        EARLY,
        NETWORK,
        ADVANCED,
        MEGA,
        ENDGAME;

        /** <p>The tier factor from the shop config: price = own x factor.</p> */
        public double factor() {
            return switch (this) {
                case EARLY -> ShopConfig.AE2_FACTOR_EARLY.get();
                case NETWORK -> ShopConfig.AE2_FACTOR_NETWORK.get();
                case ADVANCED -> ShopConfig.AE2_FACTOR_ADVANCED.get();
                case MEGA -> ShopConfig.AE2_FACTOR_MEGA.get();
                case ENDGAME -> ShopConfig.AE2_FACTOR_ENDGAME.get();
            };
        }

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * <p>The department of an article, with the item that pictures it.</p>
     */
    public enum Category {
        DEVICES("ae2:controller"),
        CABLES("ae2:fluix_glass_cable"),
        PARTS("ae2:import_bus"),
        STORAGE("ae2:item_storage_cell_1k"),
        CRAFTING("ae2:molecular_assembler"),
        TERMINALS("ae2:crafting_terminal"),
        COMPONENTS("ae2:logic_processor"),
        TOOLS("ae2:certus_quartz_wrench");

        /** <p>The icon of the department.</p> */
        public final ResourceLocation icon;

        Category(String icon) {
            this.icon = ResourceLocation.parse(icon);
        }

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Category of(String name) {
            for (Category c : values())
                if (c.name().equalsIgnoreCase(name)) return c;
            return null;
        }
    }

    /**
     * <p>A piece of recipe: {@code n} goods of the article {@code id} per piece made.</p>
     */
    public record Part(ResourceLocation id, double n) {}

    /**
     * <p>An article of the catalogue. {@code own} is the worth the item itself adds
     * over its {@code parts}; materials have no parts. The price is built bottom-up
     * from these worths (see {@link #price}).</p>
     */
    public record Article(ResourceLocation id, double own, Tier tier, Category category, List<Part> parts) {

        public Article {
            // Parts are kept as an immutable copy.
            parts = List.copyOf(parts);
        }

        public Article(ResourceLocation id, double own, Tier tier, Category category) {
            this(id, own, tier, category, List.of());
        }

        public Item item() {
            return BuiltInRegistries.ITEM.get(id);
        }

        /** <p>A stack of one of the item.</p> */
        public ItemStack stack() {
            return new ItemStack(item());
        }
    }

    /** <p>The prices built bottom-up, cached. Emptied whenever the table or a
     * factor changes (see {@link #freshCaches}).</p> */
    private static final Map<ResourceLocation, Long> priceCache = new HashMap<>();

    /** <p>The factors which priced the cache, in {@link Tier} order.</p> */
    private static double[] cachedFactors;

    /** <p>The articles by id, of the last read table.</p> */
    private static Map<ResourceLocation, Article> byId = Map.of();

    /** <p>The table which fed {@link #byId}.</p> */
    private static List<Article> byIdFor;

    /** <p>The stock for sale of the last read table.</p> */
    private static List<Article> articlesCache;

    // ---- The table of the site ------------------------------------------

    /** <p>The table of {@link #TABLE}, read at the first demand.</p> */
    private static List<Article> table;

    /** <p>The test table, ahead of the resource ({@link #useForTest}).</p> */
    private static List<Article> testTable;
    private static Boolean testPresent;

    // ---- Enabled? -------------------------------------------------------

    /** <p>On if the shops config opens the AE2 site.</p> */
    public static boolean enabled() {
        return Shops.open(SITE);
    }

    /**
     * <p>Whether AE2 is loaded; a test can force the answer.</p>
     */
    public static boolean ae2Present() {
        if (testPresent != null) return testPresent;
        // ModList can be null before loading has set it up; the site then counts AE2 as missing.
        return ModList.get() != null && ModList.get().isLoaded("ae2");
    }

    /**
     * <p>The AE2 site is shown: on (see {@link #enabled}), AE2 loaded, and at least
     * one article on sale.</p>
     */
    public static boolean shown() {
        return enabled() && ae2Present() && !articles().isEmpty();
    }

    // ---- The read table -------------------------------------------------

    /** <p>The price table {@link #TABLE}, read at the first demand &mdash; or the
     * test one above all.</p> */
    public static synchronized List<Article> table() {
        // A test table takes precedence. The resource is read once, and an empty result is kept
        // too, not read again.
        if (testTable != null) return testTable;
        if (table == null) table = Collections.unmodifiableList(read(TABLE));
        return table;
    }

    /**
     * <p>Reads the price table from the given resource. A missing or unreadable
     * resource yields an empty table.</p>
     */
    static List<Article> read(String resource) {
        try (var in = Ae2Shop.class.getResourceAsStream(resource)) {
            if (in == null) {
                Intranet.LOGGER.warn("Intranet: AE2 price table {} missing, the AE2 website stays empty", resource);
                return new ArrayList<>();
            }
            try (var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return read(reader, resource);
            }
        } catch (IOException e) {
            Intranet.LOGGER.error("Intranet: cannot read the AE2 price table {}", resource, e);
            return new ArrayList<>();
        }
    }

    /** <p>Reads a price table: an unreadable top level yields an empty list, a bad or
     * duplicate line is left out with a warning.</p> */
    public static List<Article> read(Reader reader, String name) {
        List<Article> out = new ArrayList<>();
        try {
            var root = JsonParser.parseReader(reader).getAsJsonObject();
            Set<ResourceLocation> seen = new HashSet<>();
            for (var el : root.getAsJsonArray("items")) {
                Article a = null;
                try {
                    a = line(el.getAsJsonObject());
                } catch (RuntimeException ignored) {
                    // a malformed line is left out below
                }
                // A duplicate id fails seen.add, so only the first line with that id is kept.
                if (a != null && seen.add(a.id())) {
                    out.add(a);
                } else {
                    Intranet.LOGGER.warn("Intranet: bad line in the AE2 price table {} left out: {}", name, el);
                }
            }
        } catch (RuntimeException e) {
            Intranet.LOGGER.error("Intranet: cannot read the AE2 price table {}", name, e);
            // A failure at the top level, such as a root that is not an object or a missing items
            // array, discards any lines already read.
            out.clear();
            return out;
        }
        // Leave out articles with a part missing from the table; a removed article may be
        // a part of another, so repeat until nothing more is removed.
        boolean dropped = true;
        // Removals repeat until none is left: dropping C may orphan B, which uses C, and then A,
        // which uses B. Cycles among rows that are all present are not caught here, but price()
        // turns them into -1.
        while (dropped) {
            dropped = false;
            Set<ResourceLocation> ids = new HashSet<>();
            for (Article a : out) ids.add(a.id());
            var it = out.iterator();
            while (it.hasNext()) {
                Article a = it.next();
                for (Part p : a.parts()) {
                    if (!ids.contains(p.id())) {
                        Intranet.LOGGER.warn("Intranet: AE2 price table {}: {} left out, its part {} is not in the table",
                                name, a.id(), p.id());
                        it.remove();
                        dropped = true;
                        break;
                    }
                }
            }
        }
        return out;
    }

    /** <p>Reads a line of the price table: null as soon as a field is invalid.</p> */
    private static Article line(JsonObject o) {
        // A missing field throws here, and read() catches it and leaves the line out.
        ResourceLocation id = ResourceLocation.tryParse(o.get("id").getAsString());
        Category category = Category.of(o.get("category").getAsString());
        Tier tier = null;
        for (Tier t : Tier.values())
            if (t.name().equals(o.get("tier").getAsString())) tier = t;
        double own = o.get("own").getAsDouble();
        if (id == null || category == null || tier == null || !Double.isFinite(own) || own < 0) return null;
        List<Part> parts = new ArrayList<>();
        if (o.has("parts")) // materials have none
            for (var pe : o.getAsJsonArray("parts")) {
                var po = pe.getAsJsonObject();
                ResourceLocation pid = ResourceLocation.tryParse(po.get("id").getAsString());
                double n = po.get("n").getAsDouble();
                // An article listing itself as a part, or a part with a quantity at or below zero,
                // rejects the whole line.
                if (pid == null || pid.equals(id) || !Double.isFinite(n) || n <= 0) return null;
                parts.add(new Part(pid, n));
            }
        // A part-less article costing nothing has no price to put up.
        if (own <= 0 && parts.isEmpty()) return null;
        return new Article(id, own, tier, category, parts);
    }

    /**
     * <p>Forces the table and the AE2 presence for tests; null restores the normal
     * ones. The derived caches are emptied.</p>
     */
    public static synchronized void useForTest(List<Article> articles, Boolean present) {
        // Copied, so later changes to the caller's list do not reach the table; null restores the
        // resource table.
        testTable = articles == null ? null : List.copyOf(articles);
        testPresent = present;
        // Taken inside the class lock of this synchronized method, the same order as articles()
        // and price(), which take table()'s class lock before this one.
        synchronized (priceCache) {
            priceCache.clear();
            cachedFactors = null;
            articlesCache = null;
            byIdFor = null;
            byId = Map.of();
        }
    }

    /**
     * <p>Keeps the derived prices and catalogue consistent with the table read and
     * the factors in force, and returns those factors in {@link Tier} order. Always
     * called under {@link #priceCache}'s lock.</p>
     */
    private static double[] freshCaches(List<Article> t) {
        // Compared by identity: table() hands out the same list until a test swaps it, so a new
        // list means new ids and stale prices.
        if (t != byIdFor) {
            Map<ResourceLocation, Article> m = new HashMap<>();
            // First occurrence wins, matching read(), which keeps the first of duplicate ids; a
            // test table may still hold duplicates.
            for (Article a : t) m.putIfAbsent(a.id(), a);
            byId = m;
            byIdFor = t;
            priceCache.clear();
            articlesCache = null;
        }
        double[] f = new double[Tier.values().length];
        for (Tier tier : Tier.values()) f[tier.ordinal()] = tier.factor();
        // The factors are read from the config on every call, so a config change empties the cache
        // on the next price or catalogue request.
        if (!Arrays.equals(f, cachedFactors)) {
            priceCache.clear();
            articlesCache = null;
            cachedFactors = f;
        }
        return f;
    }

    // ---- The catalogue --------------------------------------------------

    /**
     * <p>The current stock in table order: every article whose item is registered and
     * whose price is at least 1. Empty if the site is off or AE2 is missing.</p>
     */
    public static List<Article> articles() {
        if (!enabled() || !ae2Present()) return List.of();
        List<Article> t = table();
        synchronized (priceCache) {
            double[] f = freshCaches(t);
            if (articlesCache == null) {
                List<Article> out = new ArrayList<>();
                for (Article a : t)
                    if (BuiltInRegistries.ITEM.containsKey(a.id()) && price(a, f, new HashSet<>()) >= 1) out.add(a);
                articlesCache = Collections.unmodifiableList(out);
            }
            return articlesCache;
        }
    }

    /** <p>The articles on sale of a department, in stock order.</p> */
    public static List<Article> stock(Category category) {
        List<Article> out = new ArrayList<>();
        for (Article a : articles())
            if (a.category() == category) out.add(a);
        return out;
    }

    /** <p>The departments with an article on sale and their number, in {@link Category} order.</p> */
    public static Map<Category, Integer> departments() {
        Map<Category, Integer> out = new LinkedHashMap<>();
        for (Category c : Category.values()) {
            int n = stock(c).size();
            if (n > 0) out.put(c, n);
        }
        return out;
    }

    /** <p>The current article of an id, if it is in the catalogue.</p> */
    public static Article article(ResourceLocation id) {
        if (id == null) return null;
        for (Article a : articles())
            if (a.id().equals(id)) return a;
        return null;
    }

    // ---- Prices: cost x tier factor, built bottom-up --------------------

    /**
     * <p>The price of an article in cents: <b>basic = own x factor, assembled =
     * max(sum of the parts, own x factor + sum of the parts)</b>, at least 1; -1 if a
     * part has no price.</p>
     */
    public static long price(Article a) {
        List<Article> t = table();
        synchronized (priceCache) {
            return price(a, freshCaches(t), new HashSet<>());
        }
    }

    /** <p>Prices an article bottom-up. {@code f}: the tier factors in {@link Tier} order.
     * {@code path}: the articles being priced, the cycle guard; a cycle yields -1.</p>
     *
     * <p>Only articles of the current table are cached, and only when their chain is
     * intact or when pricing from the top.</p>
     */
    private static long price(Article a, double[] f, Set<ResourceLocation> path) {
        // Identity, not equality: only the very instance held in byId for the current table is
        // read from or written to the cache. An equal article from another table, or one built by
        // a caller, is priced afresh each time, though its parts are still looked up in byId.
        boolean inTable = byId.get(a.id()) == a;
        Long known = inTable ? priceCache.get(a.id()) : null;
        if (known != null) return known;
        // Reaching an article already on the path means a cycle; the whole chain above it prices
        // to -1.
        if (!path.add(a.id())) return -1; // cycle guard: no price
        double s = 0;
        boolean ok = true; // every part priced? An unpriceable part = unpriceable
        for (Part p : a.parts()) {
            Article part = byId.get(p.id());
            // A part id not in the table prices to -1, and so does every article above it.
            long pv = part == null ? -1 : price(part, f, path);
            if (pv < 0) {
                ok = false;
                break;
            }
            // Quantities may be fractional, so the sum stays a double until the final rounding: a
            // 7-cent part with n 0.5 adds 3.5.
            s += pv * p.n();
        }
        // The article leaves the path once its parts are done, so two siblings sharing a part are
        // not mistaken for a cycle.
        path.remove(a.id());
        // The assembled article is never worth less than its parts, and never less than 1.
        long v = ok ? Math.max(1, Math.max((long) Math.ceil(s), Math.round(a.own() * f[a.tier().ordinal()] + s))) : -1;
        // A -1 found mid-chain may come only from the cycle guard of the current path, so it is
        // cached only at the top, where path is empty again. Positive prices are always cached,
        // since a part's price does not depend on the path.
        if (inTable && (ok || path.isEmpty())) priceCache.put(a.id(), v);
        return v;
    }

    // ---- The search: a folded text + translation keys -------------------

    /**
     * <p>The mod namespaces of the AE2 site.</p>
     */
    public static final String[] NAMESPACES = {"ae2", "extendedae", "megacells", "appflux", "appmek", "ae2wtlib"};

    /** <p>The searchable form of a text: lowercase, without whitespace, underscores,
     * dashes, dots or colons.</p> */
    private static String fold(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[\\s_\\-.:]", "");
    }

    /**
     * <p>The articles whose translation key is in {@code keys}, or whose id path
     * contains the folded query; a query shorter than two characters matches by
     * keys only. No query and no keys: nothing.</p>
     */
    public static List<Article> search(String query, Set<String> keys) {
        String needle = query == null ? "" : fold(query);
        List<Article> hits = new ArrayList<>();
        // With a one-letter or blank query and no keys, nothing would narrow the search, so
        // nothing is returned.
        if (needle.length() < 2 && keys.isEmpty()) return hits;
        for (Article a : articles())
            if (keys.contains(a.item().getDescriptionId())
                    || (needle.length() >= 2 && fold(a.id().getPath()).contains(needle)))
                hits.add(a);
        return hits;
    }

    /**
     * <p>Adds the comma-separated keys of {@code list}, each with {@code prefix}, up
     * to 32 per call; keys longer than 96 characters are skipped.</p>
     *
     * <p>The cap counts only what this call adds, not the size of the set.</p>
     */
    public static void addKeys(Set<String> into, String prefix, String list) {
        if (list == null || list.isBlank()) return;
        int added = 0;
        for (String k : list.split(",")) {
            // The cap counts only keys this call adds: blanks, keys over 96 characters and keys
            // already in the set do not use it up.
            if (added >= 32) break;
            String key = k.trim();
            if (!key.isEmpty() && key.length() <= 96 && into.add(prefix + key)) added++;
        }
    }

    // ---- The purchase ---------------------------------------------------

    /** <p>The outcome of {@link #buy}.</p> */
    public enum Outcome { OK, OFF_SALE, BAD_QTY, NO_MONEY, NO_ROOM }

    public record Result(Outcome outcome, ItemStack item, int count, long totalCents) {
        public boolean ok() {
            return outcome == Outcome.OK;
        }

        static Result refused(Outcome outcome, int count, long total) {
            return new Result(outcome, ItemStack.EMPTY, count, total);
        }
    }

    /** <p>The parameters of the purchase of an article.</p> */
    public static Map<String, String> buyParams(Article a) {
        return Map.of(P_ITEM, a.id().toString());
    }

    /**
     * <p>How much of {@code goods} the inventory can take: empty slots, plus the
     * space left in each matching stack (components included).</p>
     */
    public static int room(ServerPlayer player, ItemStack goods) {
        // A maximum of 0 would count no room in empty slots, so 1 is the floor.
        int max = Math.max(1, goods.getMaxStackSize());
        long n = 0; // summed as a long, capped to an int at the end
        for (ItemStack s : player.getInventory().items)
            if (s.isEmpty()) n += max;
            else if (ItemStack.isSameItemSameComponents(s, goods)) n += Math.max(0, Math.min(max, s.getMaxStackSize()) - s.getCount());
        // 36 empty slots of 64 give 2304; the long only guards the sum before it is cut down to an
        // int.
        return (int) Math.min(Integer.MAX_VALUE, n);
    }

    /**
     * <p>Buys an article for a player: checks that it is on sale, the quantity and
     * the room, then charges and hands out the goods.</p>
     */
    public static Result buy(ServerPlayer player, Map<String, String> params) {
        Article a = article(ResourceLocation.tryParse(params.getOrDefault(P_ITEM, "")));
        if (a == null) return Result.refused(Outcome.OFF_SALE, 0, 0);
        int qty = ShopUtil.parseQty(params.get(QTY));
        // Checked before the room, so a bad quantity is reported as such even with a full
        // inventory.
        if (qty < 0) return Result.refused(Outcome.BAD_QTY, 0, 0);
        ItemStack goods = a.stack();
        if (goods.isEmpty()) return Result.refused(Outcome.OFF_SALE, 0, 0);
        int room = room(player, goods);
        // The refusal carries the room, so the caller can show how much would fit.
        if (qty > room) return Result.refused(Outcome.NO_ROOM, room, 0);
        long total = price(a) * qty;
        // Room is checked before charging: the money is never taken without room for the goods.
        if (!MoneyBridge.charge(player, total)) return Result.refused(Outcome.NO_MONEY, 0, total);
        // Goods are handed out in full stacks: 150 of a 64-size item go as 64, 64 and 22.
        int perStack = Math.max(1, goods.getMaxStackSize());
        for (int left = qty; left > 0; ) {
            ItemStack s = goods.copyWithCount(Math.min(left, perStack));
            left -= s.getCount();
            // room was checked above; anything left over is dropped at the player's feet
            if (!player.getInventory().add(s) && !s.isEmpty()) player.drop(s, false);
        }
        // The result holds one item as a picture of the goods; the count is carried separately.
        return new Result(Outcome.OK, goods.copyWithCount(1), qty, total);
    }

    /** <p>Registers the AE2 site; a linkage error leaves it out with a warning.</p> */
    public static void register() {
        try {
            Ae2ShopSite.register();
        } catch (LinkageError e) {
            Intranet.LOGGER.warn("Intranet: cannot put up the AE2 website, it may be missing or incomplete ({})", e.toString());
        }
    }

}
