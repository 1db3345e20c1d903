package com.obnerel.intranet.shops;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnerel.intranet.Intranet;
import com.obnerel.intranet.compat.MoneyBridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
 * The Mekanism website of the intranet: the price table from the bundled JSON file, prices
 * derived from each article's own share, its tier factor and its parts, the departments,
 * the search and buying.
 */
public final class MekanismShop {
    public static final String SITE = "mekanism";
    public static final String URL = "intranet://mekanism";
    public static final int MAX_QTY = 64;
    public static final int PER_PAGE = 24;
    /**
     * The same key that buyParams and buy use for the article.
     */
    public static final String P_ITEM = "id";
    public static final String QTY = "qty";

    private MekanismShop() {
    }

    /** Whether the shop is switched on. */
    public static boolean enabled() {
        return Shops.open(SITE);
    }

    /**
     * Whether Mekanism is loaded. A test may override the answer through {@link #useForTest}.
     */
    public static boolean mekanismPresent() {
        if (testPresent != null) {
            return testPresent;
        }
        // ModList.get() is checked for null before isLoaded is asked.
        return ModList.get() != null && ModList.get().isLoaded("mekanism");
    }

    /**
     * Whether the site is shown: switched on, Mekanism loaded and at least one article for sale.
     */
    public static boolean shown() {
        return enabled() && mekanismPresent() && !articles().isEmpty();
    }

    // ---- the price table from the file

    public static final String TABLE = "/intranet_shops/mekanism_shop.json";

    /** The price tier of an article. */
    public enum Tier {
        BASIC, ADVANCED, ELITE, ULTIMATE, LATE;

        /** The multiplier to the own price share of an article, from the server config:
         *  every tier has its own. */
        public double factor() {
            return switch (this) {
                case BASIC -> ShopConfig.MEKANISM_FACTOR_BASIC.get();
                case ADVANCED -> ShopConfig.MEKANISM_FACTOR_ADVANCED.get();
                case ELITE -> ShopConfig.MEKANISM_FACTOR_ELITE.get();
                case ULTIMATE -> ShopConfig.MEKANISM_FACTOR_ULTIMATE.get();
                case LATE -> ShopConfig.MEKANISM_FACTOR_LATE.get();
            };
        }

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
    /** One department of the catalogue, with the item shown as its icon. */
    public enum Category {
        MACHINES("mekanism:enrichment_chamber"),
        FACTORIES("mekanism:basic_smelting_factory"),
        ENERGY("mekanismgenerators:heat_generator"),
        CABLES("mekanism:basic_universal_cable"),
        STORAGE("mekanism:basic_bin"),
        LOGISTICS("mekanism:logistical_sorter"),
        MULTIBLOCKS("mekanism:induction_casing"),
        COMPONENTS("mekanism:basic_control_circuit"),
        TOOLS("mekanism:atomic_disassembler"),
        MEKASUIT("mekanism:mekasuit_helmet");

        /** The item shown for the department. */
        public final ResourceLocation icon;

        Category(String icon) {
            this.icon = ResourceLocation.parse(icon);
        }

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Category of(String name) {
            for (Category c : values()) {
                if (c.name().equalsIgnoreCase(name)) return c;
            }
            return null;
        }
    }

    /** A part of an article and how many of it go in. */
    public record Part(ResourceLocation id, double n) {
    }

    /**
     * One row of the price table: the item, its own price share, its tier, its department
     * and the parts whose prices are added to it.
     */
    public record Article(ResourceLocation id, double own,
                          Tier tier, Category category, List<Part> parts) {
        public Article {
            // List.copyOf throws on a null list or a null part. Inside read() that counts as a bad
            // line.
            parts = List.copyOf(parts);
        }

        /** An article without parts. */
        public Article(ResourceLocation id, double own, Tier tier, Category category) {
            this(id, own, tier, category, List.of());
        }

        public Item item() {
            return BuiltInRegistries.ITEM.get(id);
        }

        /** What lands in the hand, one. */
        public ItemStack stack() {
            return new ItemStack(item());
        }
    }

    /** Prices per article id, valid for the factors in cachedFactors; those are compared on
     *  every read instead of listening for config events. */
    private static final Map<ResourceLocation, Long> priceCache = new HashMap<>();
    private static double[] cachedFactors;

    /** The table read from the file, once. */
    private static List<Article> table;

    private static List<Article> testTable;
    /** Overrides whether Mekanism counts as loaded; null asks the mod list. */
    private static Boolean testPresent;

    /** The price table, or the test table when one is set. */
    public static synchronized List<Article> table() {
        if (testTable != null) return testTable;
        // The file is read once only. An empty result from a missing or broken file is kept as
        // well and never read again.
        if (table == null) table = Collections.unmodifiableList(read(TABLE));
        return table;
    }

    /** Reads the table from a resource; a missing or unreadable resource gives an empty table. */
    static List<Article> read(String resource) {
        try (InputStream in = MekanismShop.class.getResourceAsStream(resource)) {
            if (in == null) {
                Intranet.LOGGER.warn("Intranet: Mekanism price table {} missing, the Mekanism website stays empty", resource);
                return new ArrayList<>();
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return read(reader, resource);
            }
        } catch (IOException e) {
            Intranet.LOGGER.error("Intranet: cannot read the Mekanism price table {}", resource, e);
            return new ArrayList<>();
        }
    }

    /**
     * Reads a price table. A bad or duplicate line is left out with a warning, the rest is
     * kept. An article with a part that is not in the table is left out as well, and that is
     * repeated until every remaining part is in the table. A table that cannot be read at all
     * gives an empty list.
     */
    public static List<Article> read(Reader reader, String name) {
        List<Article> out = new ArrayList<>();
        try {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            Set<ResourceLocation> seen = new HashSet<>();
            for (JsonElement el : root.getAsJsonArray("items")) {
                Article a = null;
                try {
                    a = line(el.getAsJsonObject());
                } catch (RuntimeException ignored) {
                    // logged below like any other bad line
                }
                // Only a line that parsed enters seen. For a duplicate id the first occurrence is
                // kept and the later ones are reported.
                if (a == null || !seen.add(a.id())) {
                    Intranet.LOGGER.warn("Intranet: bad line in the Mekanism price table {} left out: {}", name, el);
                    continue;
                }
                out.add(a);
            }
        } catch (RuntimeException e) {
            Intranet.LOGGER.error("Intranet: cannot read the Mekanism price table {}", name, e);
            return new ArrayList<>();
        }

        // drop articles with a part missing from the table; repeat, since a dropped article
        // may be a part of others
        boolean dropped = true;
        // Example: A has part B, and B has part C, which is missing. The first pass drops B,
        // because ids was taken before the pass and still lists B for A. The second pass drops A,
        // and the third finds nothing and ends.
        while (dropped) {
            dropped = false;
            Set<ResourceLocation> ids = new HashSet<>();
            for (Article a : out) ids.add(a.id());
            for (Iterator<Article> it = out.iterator(); it.hasNext(); ) {
                Article a = it.next();
                for (Part p : a.parts()) {
                    if (!ids.contains(p.id())) {
                        Intranet.LOGGER.warn("Intranet: Mekanism price table {}: {} left out, its part {} is not in the table", name, a.id(), p.id());
                        it.remove();
                        dropped = true;
                        break;
                    }
                }
            }
        }
        return out;
    }

    /** One line of the file, or null when it doesn't fit. */
    private static Article line(JsonObject o) {
        ResourceLocation id = ResourceLocation.tryParse(o.get("id").getAsString());
        Category category = Category.of(o.get("category").getAsString());
        Tier tier = null;
        // The tier must match the enum name exactly, in upper case. The category, by contrast,
        // ignores case.
        for (Tier t : Tier.values()) if (t.name().equals(o.get("tier").getAsString())) tier = t;
        double own = o.get("own").getAsDouble();
        // A missing field or a value of the wrong kind throws here and is reported by the caller
        // as a bad line.
        if (id == null || category == null || tier == null || !Double.isFinite(own) || own < 0) return null;
        List<Part> parts = new ArrayList<>();
        if (o.has("parts")) {
            for (JsonElement pe : o.getAsJsonArray("parts")) {
                JsonObject po = pe.getAsJsonObject();
                ResourceLocation pid = ResourceLocation.tryParse(po.get("id").getAsString());
                double n = po.get("n").getAsDouble();
                // Only a part naming the article itself is refused here. Longer loops are caught
                // when pricing and give -1.
                if (pid == null || pid.equals(id) || !Double.isFinite(n) || n <= 0) return null;
                parts.add(new Part(pid, n));
            }
        }
        // An own share of 0 is allowed only for an article built purely from parts.
        if (own <= 0 && parts.isEmpty()) return null; // neither an own price nor parts
        return new Article(id, own, tier, category, parts);
    }

    /** Test hook: replaces the table and whether Mekanism counts as loaded; null restores the
     *  normal behaviour. Clears all caches. */
    public static synchronized void useForTest(List<Article> articles, Boolean present) {
        testTable = articles == null ? null : List.copyOf(articles);
        testPresent = present;
        // The lock order is the class lock first, then priceCache. The other methods call table()
        // before taking priceCache, which keeps that order.
        synchronized (priceCache) {
            priceCache.clear();
            cachedFactors = null;
            articlesCache = null;
            byIdFor = null;
            byId = Map.of();
        }
    }

    // ---- caches and prices

    /** Brings the caches up to date with the table and the current tier factors and returns
     *  the factors; called with priceCache held. */
    private static double[] freshCaches(List<Article> t) {
        // Compared by identity, since table() hands back the same list until useForTest replaces
        // it. A new table drops every cached price.
        if (t != byIdFor) { // another table: rebuild the index
            Map<ResourceLocation, Article> m = new HashMap<>();
            // For a duplicate id the first row wins, as in read(). Only a test table can still
            // hold duplicates here.
            for (Article a : t) m.putIfAbsent(a.id(), a);
            byId = m;
            byIdFor = t;
            priceCache.clear();
            articlesCache = null;
        }
        // The factors are read from the config on every call. With cachedFactors null at the
        // start, the first call always clears the caches.
        double[] f = new double[Tier.values().length];
        for (Tier tier : Tier.values()) f[tier.ordinal()] = tier.factor();
        if (!Arrays.equals(f, cachedFactors)) { // factors changed, prices with them
            priceCache.clear();
            articlesCache = null;
            cachedFactors = f;
        }
        return f;
    }

    /** The articles for sale, cached until the table or the factors change. */
    private static List<Article> articlesCache;
    /** The articles of the table in byIdFor by their id. */
    private static Map<ResourceLocation, Article> byId = Map.of();
    private static List<Article> byIdFor;

    /**
     * Everything the site sells: every row whose item is in the registry and which has a
     * price. Rows without a price are left out entirely.
     */
    public static List<Article> articles() {
        // Rows priced -1 through a cycle or a missing part fall out by the >= 1 test below, as do
        // rows whose item is not in the registry.
        if (!enabled() || !mekanismPresent()) return List.of();
        List<Article> t = table();
        synchronized (priceCache) {
            double[] f = freshCaches(t);
            if (articlesCache == null) {
                List<Article> out = new ArrayList<>();
                for (Article a : t) {
                    if (BuiltInRegistries.ITEM.containsKey(a.id()) && price(a, f, new HashSet<>()) >= 1) out.add(a);
                }
                articlesCache = Collections.unmodifiableList(out);
            }
            return articlesCache;
        }
    }

    /** The articles of one department, in table order. */
    public static List<Article> stock(Category category) {
        List<Article> out = new ArrayList<>();
        for (Article a : articles()) if (a.category() == category) out.add(a);
        return out;
    }

    /** The departments with something standing in them, and how much. */
    public static Map<Category, Integer> departments() {
        Map<Category, Integer> out = new LinkedHashMap<>();
        for (Category c : Category.values()) {
            int n = stock(c).size();
            if (n > 0) out.put(c, n);
        }
        return out;
    }

    /** The article for an id, or null when it is not for sale. */
    public static Article article(ResourceLocation id) {
        if (id == null) return null;
        // Only articles for sale are searched, so an id in the table without a price also gives
        // null.
        for (Article a : articles()) if (a.id().equals(id)) return a;
        return null;
    }

    /**
     * The price of one piece: the own share times the tier factor plus the parts' prices,
     * never below the parts' sum rounded up and never below 1; -1 when a part has no price.
     */
    public static long price(Article a) {
        List<Article> t = table();
        synchronized (priceCache) {
            return price(a, freshCaches(t), new HashSet<>());
        }
    }

    private static long price(Article a, double[] f, Set<ResourceLocation> path) {
        // only the table's own article may use and fill the cache
        boolean inTable = byId.get(a.id()) == a;
        // A row is found in the cache only when it is the very instance indexed in byId. An
        // article with the same id but different values is priced afresh each time and never
        // stored.
        Long known = inTable ? priceCache.get(a.id()) : null;
        if (known != null) return known;
        // path holds the ids on the current walk. Meeting one of them again gives -1, so no
        // article on the loop gets a price.
        if (!path.add(a.id())) return -1; // a cycle
        double s = 0;
        boolean ok = true;
        for (Part p : a.parts()) {
            Article part = byId.get(p.id());
            long pv = part == null ? -1 : price(part, f, path);
            if (pv < 0) { ok = false; break; }
            s += pv * p.n();
        }
        // The id leaves the path once its parts are done. Two parts sharing a sub-part, as in
        // A→B→D and A→C→D, are therefore not taken for a cycle.
        path.remove(a.id());
        long v;
        if (!ok) {
            v = -1;
        } else {
            // Example: own 10, factor 1.5, one part priced 3 with n 2.5 gives s = 7.5, cr = 8 and
            // own = round(22.5) = 23, so v = 23. The ceiling matters when rounding goes down: with
            // own 0 and s = 7.2, round gives 7 but cr gives 8.
            long cr = (long) Math.ceil(s);
            long own = Math.round(a.own() * f[a.tier().ordinal()] + s);
            // With own 0 and no parts rejected by line(), this floor still makes a zero factor
            // cost at least 1.
            v = Math.max(1, Math.max(cr, own)); // never below the parts, never free
        }
        // a failure inside a cycle is only cached at the top of the walk
        if (inTable && (ok || path.isEmpty())) priceCache.put(a.id(), v);
        return v;
    }

    // ---- searching and buying

    /** The namespaces of the Mekanism mods. */
    public static final String[] NAMESPACES = {"mekanism", "mekanismgenerators", "mekanismtools"};

    private static String fold(String s) {
        // Example: "Basic_Bin" and "basic bin" both fold to "basicbin". Matching is against the id
        // path only, so a query with the namespace such as "mekanism:basic_bin" finds nothing
        // through the path.
        return s.toLowerCase(Locale.ROOT).replaceAll("[\\s_\\-.:]", "");
    }

    /**
     * The articles whose item's description id is in keys or whose id path contains the
     * query, ignoring case, whitespace and separators. A query shorter than two characters
     * only finds through the keys.
     */
    public static List<Article> search(String query, Set<String> keys) {
        String needle = query == null ? "" : fold(query);
        List<Article> hits = new ArrayList<>();
        // keys must not be null. It is consulted even when the query is long enough.
        if (needle.length() < 2 && keys.isEmpty()) return hits;
        for (Article a : articles()) {
            if (keys.contains(a.item().getDescriptionId())
                || (needle.length() >= 2 && fold(a.id().getPath()).contains(needle))) {
                hits.add(a);
            }
        }
        return hits;
    }

    /**
     * Adds the comma-separated keys of list, each with the prefix: at most 32 new keys,
     * each at most 96 characters long.
     */
    public static void addKeys(Set<String> into, String prefix, String list) {
        if (list == null || list.isBlank()) return;
        int added = 0;
        for (String k : list.split(",")) {
            if (added >= 32) break;
            String key = k.trim();
            // Only keys newly added count toward the 32. Keys already in the set and keys too long
            // are skipped without counting.
            if (!key.isEmpty() && key.length() <= 96 && into.add(prefix + key)) added++;
        }
    }

    /** How a sale went. */
    public enum Outcome { OK, OFF_SALE, BAD_QTY, NO_MONEY, NO_ROOM }

    /** What a sale brought along: `item` one of what was bought, `count` how many, `totalCents` what was charged. */
    public record Result(Outcome outcome, ItemStack item, int count, long totalCents) {
        public boolean ok() {
            return outcome == Outcome.OK;
        }

        static Result refused(Outcome outcome, int count, long total) {
            return new Result(outcome, ItemStack.EMPTY, count, total);
        }
    }

    /** The request parameters that buy an article. */
    public static Map<String, String> buyParams(Article a) {
        return Map.of("id", a.id().toString());
    }

    /**
     * How many pieces of the goods still fit into the player's main inventory.
     */
    public static int room(ServerPlayer player, ItemStack goods) {
        // The floor of 1 keeps an item reporting stack size 0 from giving no room at all.
        int max = Math.max(1, goods.getMaxStackSize());
        long n = 0;
        for (ItemStack s : player.getInventory().items) {
            if (s.isEmpty()) n += max;
            else if (ItemStack.isSameItemSameComponents(s, goods)) n += Math.max(0, Math.min(max, s.getMaxStackSize()) - s.getCount());
        }
        // Clamped, since many empty slots of a large stack size could pass int.
        return (int) Math.min(Integer.MAX_VALUE, n);
    }

    /**
     * A sale: checks the article, the quantity, the room and the money, then hands out the
     * goods, dropping what does not fit into the inventory.
     */
    public static Result buy(ServerPlayer player, Map<String, String> params) {
        Article a = article(ResourceLocation.tryParse(params.getOrDefault("id", "")));
        if (a == null) return Result.refused(Outcome.OFF_SALE, 0, 0);
        int qty = ShopUtil.parseQty(params.get("qty"));
        if (qty < 0) return Result.refused(Outcome.BAD_QTY, 0, 0);
        ItemStack goods = a.stack();
        if (goods.isEmpty()) return Result.refused(Outcome.OFF_SALE, 0, 0);
        int room = room(player, goods);
        // Room is checked before any money is taken. A refusal reports the free room as its count.
        if (qty > room) return Result.refused(Outcome.NO_ROOM, room, 0);
        // article() only returns rows priced at least 1, so the price here is never -1.
        long total = price(a) * qty;
        // The money is taken before the goods are handed out. A refusal reports the total that was
        // asked.
        if (!MoneyBridge.charge(player, total)) return Result.refused(Outcome.NO_MONEY, 0, total);
        int perStack = Math.max(1, goods.getMaxStackSize());
        int left = qty;
        while (left > 0) {
            // The goods are handed out in stacks no larger than one stack of the item holds.
            ItemStack s = goods.copyWithCount(Math.min(left, perStack));
            left -= s.getCount();
            // add may take only part of the stack and leave the rest in s. That rest is dropped at
            // the player's feet.
            if (!player.getInventory().add(s) && !s.isEmpty()) player.drop(s, false);
        }
        // item holds one piece only; count carries the quantity.
        return new Result(Outcome.OK, goods.copyWithCount(1), qty, total);
    }

    // ---- setting up

    public static void register() {
        // the site's classes may be missing or incomplete
        try {
            MekanismShopSite.register();
        } catch (LinkageError e) {
            Intranet.LOGGER.warn("Intranet: cannot put up the Mekanism website, it may be missing or incomplete ({})", e.toString());
        }
    }

}
