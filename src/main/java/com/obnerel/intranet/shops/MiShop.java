package com.obnerel.intranet.shops;

import com.obnerel.intranet.Intranet;
import com.obnerel.intranet.compat.MoneyBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Modern Industrialization machines, sold from a price table bundled as a
 * JSON resource. Every article carries its tier and its department; the price
 * is its own share times the tier factor plus the prices of its parts, worked
 * out live from the server config.
 *
 * <p>A buy request per article: {@code id} (item) and {@code qty}. The shop
 * shows only while MI is loaded and the shop is open.
 */
public final class MiShop {
    public static final String SITE = "mi", URL = "intranet://mi";

    /** MI machine tiers, each with its own price factor. */
    public enum Tier {
        STEAM, LV, MV, HV, EV, QUANTUM;

        /** The price factor of this tier, live from the server config. */
        public double factor() {
            return switch (this) {
                case STEAM -> ShopConfig.MI_FACTOR_STEAM.get();
                case LV -> ShopConfig.MI_FACTOR_LV.get();
                case MV -> ShopConfig.MI_FACTOR_MV.get();
                case HV -> ShopConfig.MI_FACTOR_HV.get();
                case EV -> ShopConfig.MI_FACTOR_EV.get();
                case QUANTUM -> ShopConfig.MI_FACTOR_QUANTUM.get();
            };
        }

        public String key() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /** The stock departments. */
    public enum Category {
        MACHINES("modern_industrialization:electric_macerator"),
        MULTIBLOCKS("modern_industrialization:electric_blast_furnace"),
        STRUCTURE("modern_industrialization:steel_machine_casing"),
        ENERGY("modern_industrialization:lv_mv_transformer"),
        PIPES("modern_industrialization:item_pipe"),
        STORAGE("modern_industrialization:bronze_barrel"),
        COMPONENTS("modern_industrialization:analog_circuit"),
        TOOLS("modern_industrialization:wrench");

        /** The department header icon, a real item of MI. */
        public final net.minecraft.resources.ResourceLocation icon;

        Category(String icon) { this.icon = net.minecraft.resources.ResourceLocation.parse(icon); }

        public String key() { return name().toLowerCase(java.util.Locale.ROOT); }

        public static Category of(String name) {
            // Matches ignoring case. An unknown or null name gives null.
            for (Category c : values()) if (c.name().equalsIgnoreCase(name)) return c;
            return null;
        }
    }

    /** One part of a machine: the part's item id and how many of it go in. */
    public record Part(net.minecraft.resources.ResourceLocation id, double n) {}

    /** One spec line of an offer ("512 EU/t", "16 buckets"): kind, EU, FE,
     *  amount, optional tier and whether it runs on steam.
     */
    public record Spec(String kind, long eu, long fe, long amount, String tier, boolean steam) {}

    /** An article of the MI supplier. */
    public record Article(net.minecraft.resources.ResourceLocation id, double own,
                          Tier tier, Category category, List<Part> parts, double fe,
                          List<Spec> spec) {
        public Article {
            // The parts list must not be null. A null spec list becomes empty.
            parts = List.copyOf(parts);
            spec = spec == null ? List.of() : List.copyOf(spec);
        }

        public Article(net.minecraft.resources.ResourceLocation id, double own, Tier tier,
                       Category category, List<Part> parts, double fe) {
            this(id, own, tier, category, parts, fe, List.of());
        }

        public Article(net.minecraft.resources.ResourceLocation id, double own, Tier tier,
                       Category category, List<Part> parts) { this(id, own, tier, category, parts, 0); }

        public Article(net.minecraft.resources.ResourceLocation id, double own,
                       Tier tier, Category category) { this(id, own, tier, category, List.of()); }

        /** The spec line of this {@code kind} (recipe, capacity, ...), or
         *  null if the article has none.
         */
        public Spec spec(String kind) {
            for (Spec s : spec) if (s.kind().equals(kind)) return s;
            return null;
        }

        public net.minecraft.world.item.Item item() {
            return net.minecraft.core.registries.BuiltInRegistries.ITEM.get(id);
        }

        public ItemStack stack() {
            return new ItemStack(item());
        }
    }

    private static List<Article> table;
    private static List<Article> testTable; // an override for the table in tests
    private static Boolean testPresent;     // an override for the presence in tests

    public static final String TABLE = "/intranet_shops/mi_shop.json";
    public static final String P_ITEM = "id";
    public static final String QTY = "qty";
    public static final int MAX_QTY = 64, PER_PAGE = 24;
    private static final Map<net.minecraft.resources.ResourceLocation, Long> priceCache = new HashMap<>();
    private static double[] cachedFactors;
    private static Map<net.minecraft.resources.ResourceLocation, Article> byId = Map.of();
    private static List<Article> byIdFor, articlesCache; // the table byId was built of; the cached stock

    private MiShop() {}

    /** The MI shop is open. */
    public static boolean enabled() {
        return Shops.open(SITE);
    }

    /** MI is loaded, so the machines exist; a test may override this. */
    public static boolean miPresent() {
        // A test override, when set, wins over the real mod list.
        if (testPresent != null) return testPresent;
        return net.neoforged.fml.ModList.get() != null
                && net.neoforged.fml.ModList.get().isLoaded(MODID);
    }

    /** The website then shows the machines: a config on and found machines. */
    public static boolean shown() {
        return enabled() && miPresent() && !articles().isEmpty();
    }

    /** The price table, or the one a test put in. */
    public static synchronized List<Article> table() {
        if (testTable != null) return testTable;
        // Read once and kept for the life of the class. A test table takes precedence without
        // touching it.
        if (table == null) table = java.util.Collections.unmodifiableList(read(TABLE));
        return table;
    }

    /** The table of a JSON resource such as {@code /intranet_shops/mi_shop.json}:
     *  a missing or unreadable resource gives an empty table and a log line
     *  instead of a failure. The prices are not baked in, they follow the
     *  config factors live.
     */
    static List<Article> read(String resource) {
        try (java.io.InputStream in = MiShop.class.getResourceAsStream(resource)) {
            if (in == null) {
                Intranet.LOGGER.warn("Intranet: MI price table {} missing, the MI website stays empty", resource);
                return new ArrayList<>();
            }
            try (java.io.Reader reader = new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)) {
                return read(reader, resource);
            }
        } catch (java.io.IOException e) {
            Intranet.LOGGER.error("Intranet: cannot read the MI price table {}", resource, e);
            return new ArrayList<>();
        }
    }

    /** The table from a reader, every line read on its own: a bad or doubled
     *  line is logged and left out, the good ones stay. */
    public static List<Article> read(java.io.Reader reader, String name) {
        List<Article> out = new ArrayList<>();
        try {
            var arr = com.google.gson.JsonParser.parseReader(reader)
                    .getAsJsonObject().getAsJsonArray("items");
            Set<net.minecraft.resources.ResourceLocation> seen = new HashSet<>();
            for (var el : arr) {
                Article a = null;
                // Any missing field or wrong JSON type throws here, and the line is counted as bad
                // instead of failing the whole table.
                try { a = line(el.getAsJsonObject()); } catch (RuntimeException ignored) {}
                // A repeated id keeps the first good line. The later one is logged as bad.
                if (a == null || !seen.add(a.id())) {
                    Intranet.LOGGER.warn("Intranet: bad line in the MI price table {} left out: {}", name, el);
                    continue;
                }
                out.add(a);
            }
        } catch (RuntimeException e) {
            Intranet.LOGGER.error("Intranet: cannot read the MI price table {}", name, e);
            // An unreadable document or a missing "items" array empties the whole table, including
            // lines already accepted.
            out.clear();
            return out;
        }
        // An article whose part is missing from the table is left out as a
        // whole; repeated until nothing more drops out.
        boolean dropped = true;
        // Repeats until stable, because a drop can orphan another article. Example: A needs B and
        // B needs a missing C. The first pass removes only B, since B's id was still in ids, and
        // the second pass removes A.
        while (dropped) {
            dropped = false;
            Set<net.minecraft.resources.ResourceLocation> ids = new HashSet<>();
            for (Article a : out) ids.add(a.id());
            Iterator<Article> it = out.iterator();
            while (it.hasNext()) {
                Article a = it.next();
                for (Part p : a.parts()) if (!ids.contains(p.id())) {
                    Intranet.LOGGER.warn(
                            "Intranet: MI price table {}: {} left out, its part {} is not in the table",
                            name, a.id(), p.id());
                    it.remove();
                    dropped = true;
                    break;
                }
            }
        }
        return out;
    }

    /** One table line, null if not complete or not valid: id, category, tier
     *  and own are strict, one bad part drops the whole line. */
    private static Article line(com.google.gson.JsonObject o) {
        var id = net.minecraft.resources.ResourceLocation.tryParse(o.get("id").getAsString());
        var category = Category.of(o.get("category").getAsString());
        Tier tier = null;
        // The tier must match the enum name exactly, in upper case. The category, by contrast, is
        // matched ignoring case.
        for (Tier t : Tier.values()) if (t.name().equals(o.get("tier").getAsString())) tier = t;
        double own = o.get("own").getAsDouble();
        double fe = o.has("fe") ? o.get("fe").getAsDouble() : 0;
        if (id == null || category == null || tier == null
                || !Double.isFinite(own) || own < 0
                || !Double.isFinite(fe) || fe < 0) return null;
        List<Part> parts = new ArrayList<>();
        if (o.has("parts")) for (var pe : o.getAsJsonArray("parts")) {
            var po = pe.getAsJsonObject();
            var pid = net.minecraft.resources.ResourceLocation.tryParse(po.get("id").getAsString());
            double n = po.get("n").getAsDouble();
            // A part needs a valid id other than the article itself and a
            // positive, finite count.
            if (pid == null || pid.equals(id) || !Double.isFinite(n) || n <= 0) return null;
            parts.add(new Part(pid, n));
        }
        // An own price of 0 is allowed only when parts supply the price.
        if (own <= 0 && parts.isEmpty()) return null; // neither an own price nor parts
        return new Article(id, own, tier, category, parts, fe, specs(o));
    }

    /** The spec kinds that are known. */
    private static final Set<String> SPEC_KINDS = Set.of("output", "recipe", "transfer", "capacity", "upgrade",
            "coil", "tank", "barrel", "pipe");

    /** The spec lines of a table line, lenient per row: a bad row is left
     *  out, the article stays. */
    private static List<Spec> specs(com.google.gson.JsonObject o) {
        List<Spec> out = new ArrayList<>();
        if (!o.has("spec") || !o.get("spec").isJsonArray()) return out;
        for (var e : o.getAsJsonArray("spec")) {
            try {
                var s = e.getAsJsonObject();
                String kind = s.get("k").getAsString();
                long eu = s.has("eu") ? s.get("eu").getAsLong() : 0;
                long fe = s.has("fe") ? s.get("fe").getAsLong() : 0;
                // The amount comes from mb, stacks or items, the first present.
                long amount = s.has("mb") ? s.get("mb").getAsLong()
                        : s.has("stacks") ? s.get("stacks").getAsLong()
                        : s.has("items") ? s.get("items").getAsLong() : 0;
                // A tier must be a short lowercase word.
                String tier = s.has("tier") ? s.get("tier").getAsString() : null;
                // A row needs a known kind, non-negative numbers and at least one of eu, fe or
                // amount above zero. A failing row is dropped silently.
                if (SPEC_KINDS.contains(kind) && eu >= 0 && fe >= 0 && amount >= 0
                        && eu + fe + amount > 0
                        && (tier == null || tier.matches("[a-z_]{1,24}")))
                    out.add(new Spec(kind, eu, fe, amount, tier, s.has("steam") && s.get("steam").getAsBoolean()));
            } catch (RuntimeException ignored) {
            }
        }
        return out;
    }

    /** The articles related to {@code a}, up to {@code max}, looked up in
     *  {@code all}, each named once: its series first (same department, same
     *  trailing words in the id, the closest tier first), then what goes with
     *  it, then the rest of the series, then the same department and tier,
     *  then the same department. {@code a} itself is never among them.
     */
    public static List<Article> related(Article a, int max) { return related(a, max, articles()); }

    public static List<Article> related(Article a, int max, List<Article> all) {
        List<Article> out = new ArrayList<>();
        // the series: same department, the same last words of the id; the
        // most words in common first, then the closest tier
        String[] words = a.id().getPath().split("_");
        List<Article> series = new ArrayList<>();
        for (Article o : all) if (o != a && !o.id().equals(a.id())
                    && o.category() == a.category() && commonEnd(words, o) > 0) series.add(o);
        series.sort((x, y) -> {
            int c = Integer.compare(commonEnd(words, y), commonEnd(words, x));
            if (c == 0) c = Integer.compare(Math.abs(x.tier().ordinal() - a.tier().ordinal()),
                    Math.abs(y.tier().ordinal() - a.tier().ordinal()));
            return c;
        });
        // up to max minus two (at least one) from the series first, so the
        // articles that go with it still find room
        int fromSeries = Math.min(series.size(), Math.max(1, max - 2));
        addUpTo(out, series.subList(0, fromSeries), max);
        for (Article o : all) if (goesWith(a, o)) addUpTo(out, List.of(o), max);
        addUpTo(out, series, max);
        // the same department, same tier before everything else
        for (Article o : all) if (o.category() == a.category() && o.tier() == a.tier())
            addUpTo(out, List.of(o), max);
        for (Article o : all) if (o.category() == a.category()) addUpTo(out, List.of(o), max);
        // The series excludes a, but the matching and department loops can add it again. It is
        // removed here by id.
        out.removeIf(o -> o.id().equals(a.id()));
        return out.size() > max ? out.subList(0, max) : out;
    }

    /** Appends from {@code more} without repeats, stopping once {@code out}
     *  holds more than {@code max}; the caller cuts it down to {@code max}. */
    private static void addUpTo(List<Article> out, List<Article> more, int max) {
        for (Article o : more) {
            // Stops only once out exceeds max, so out can hold max + 1. If a itself was added by
            // the department loops, removing it at the end still leaves max results.
            if (out.size() > max) return;
            if (!out.contains(o)) out.add(o);
        }
    }

    /** The number of equal words from the end of the two ids; 0 when the ids
     *  are the same. */
    private static int commonEnd(String[] words, Article o) {
        String[] other = o.id().getPath().split("_");
        int n = 0;
        for (; n < words.length && n < other.length
                && words[words.length - 1 - n].equals(other[other.length - 1 - n]); n++) {}
        // Example: "electric_macerator" and "steam_macerator" share 1 word. Identical paths give
        // 0, so an article with the same id never counts as its own series.
        return n == words.length && n == other.length ? 0 : n;
    }

    /** Whether {@code o} goes with {@code a}: an upgrade for an electric
     *  machine, a pipe add-on for an item pipe, a battery for a storage unit,
     *  a transformer for a cable, a coil for the electric blast furnace. */
    private static boolean goesWith(Article a, Article o) {
        String p = a.id().getPath();
        // steam machines take no upgrades
        var recipe = a.spec("recipe");
        // Checked first, so a machine with a non-steam recipe spec only ever pairs with upgrades,
        // whatever its id. A steam recipe falls through to the id checks.
        if (recipe != null && !recipe.steam()) return o.spec("upgrade") != null;
        if (p.endsWith("item_pipe")) return o.spec("pipe") != null;
        if (p.endsWith("storage_unit")) return o.id().getPath().endsWith("_battery");
        if (p.endsWith("_cable")) return o.id().getPath().endsWith("_transformer");
        if (p.equals("electric_blast_furnace")) return o.spec("coil") != null;
        return false;
    }

    /** Tests: puts in a table and a presence override (null for none) and
     *  clears every cache.
     */
    public static synchronized void useForTest(List<Article> articles, Boolean present) {
        // Copied, so later changes to the caller's list do not reach the shop. A null list removes
        // the override.
        testTable = articles == null ? null : List.copyOf(articles);
        testPresent = present;
        synchronized (priceCache) {
            priceCache.clear();
            cachedFactors = null;
            articlesCache = null;
            byIdFor = null;
            byId = Map.of();
        }
    }

    /** Rebuilds the id lookup when the table changed, drops the cached prices
     *  when the table or the factors changed, and returns the current live
     *  factors, the FE price last.
     */
    private static double[] freshCaches(List<Article> t) {
        // Compared by reference, so a new table object always rebuilds the lookup, even with equal
        // contents.
        if (t != byIdFor) { // also against an override table swapped in by a test
            var m = new HashMap<net.minecraft.resources.ResourceLocation, Article>();
            for (Article a : t) m.putIfAbsent(a.id(), a); // the first of a doubled id wins
            byId = m;
            byIdFor = t;
            priceCache.clear();
            articlesCache = null;
        }
        // Layout: one slot per tier by ordinal, then the FE rate last. With six tiers that is
        // seven entries, and f[6] is the FE rate. price() reads the same positions.
        double[] f = new double[Tier.values().length + 1];
        for (Tier tier : Tier.values())
            f[tier.ordinal()] = tier.factor();
        f[Tier.values().length] = pricePerFe();
        // The first call always clears, because cachedFactors starts null. Any change to a tier
        // factor or to the FE rate drops every cached price and the cached stock.
        if (!java.util.Arrays.equals(f, cachedFactors)) {
            priceCache.clear();
            articlesCache = null;
            cachedFactors = f;
        }
        return f;
    }

    /** The stock: the articles whose item exists and that cost at least one
     *  cent; empty while the shop is closed or MI is missing.
     */
    public static List<Article> articles() {
        if (!enabled() || !miPresent()) return List.of();
        List<Article> t = table();
        // The priceCache monitor guards byId, byIdFor, cachedFactors, priceCache and
        // articlesCache. table() is called before taking it, so the class lock is never requested
        // while priceCache is held. useForTest takes them in the order class, then priceCache.
        synchronized (priceCache) {
            double[] f = freshCaches(t);
            if (articlesCache == null) {
                List<Article> out = new ArrayList<>();
                for (Article a : t) {
                    // An id that is not in the item registry keeps the article out of stock, even
                    // when it is priceable.
                    if (!net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(a.id())) continue;
                    // Each article starts with a fresh busy set. A price of -1 from a missing part
                    // or a cycle, or anything below 1 cent, keeps the article out of stock.
                    if (price(a, f, new HashSet<>()) >= 1) out.add(a); // an unpriceable article gives -1
                }
                articlesCache = java.util.Collections.unmodifiableList(out);
            }
            return articlesCache;
        }
    }

    /**
     * The articles of a department.
     */
    public static List<Article> stock(Category category) {
        List<Article> out = new ArrayList<>();
        for (Article a : articles()) if (a.category() == category) out.add(a);
        return out;
    }

    /**
     * The departments that have articles, with their article count, in the
     * order of {@link Category}.
     */
    public static Map<Category, Integer> departments() {
        Map<Category, Integer> out = new java.util.LinkedHashMap<>();
        for (Category c : Category.values()) {
            int n = stock(c).size();
            if (n > 0) out.put(c, n);
        }
        return out;
    }

    /** The article by its MI item id, or null when it is not in stock. */
    public static Article article(net.minecraft.resources.ResourceLocation id) {
        if (id == null) return null;
        for (Article a : articles()) if (a.id().equals(id)) return a;
        return null;
    }

    /** The FE price dial from the server config. */
    public static double pricePerFe() {
        return ShopConfig.MI_PRICE_PER_FE.get();
    }

    /** The price of {@code a} in cents, from the live config factors. */
    public static long price(Article a) {
        List<Article> t = table();
        synchronized (priceCache) {
            return price(a, freshCaches(t), new HashSet<>());
        }
    }

    /**
     * Prices are in cents and recurse through the parts. Example: own 10 at a tier factor of 1.5
     * with two parts of 30 gives s = 60, then round(10 * 1.5 + 60) = 75. The busy set holds the
     * ids on the current path. Reaching an id that is already on it means a cycle, which yields
     * -1.
     */
    private static long price(Article a, double[] f, Set<net.minecraft.resources.ResourceLocation> busy) {
        // A cached price holds only for the article in the table behind the
        // cache; the same id from another table is another price.
        // A price that failed inside a cycle is cached only at the top of the
        // recursion.
        boolean inTable = byId.get(a.id()) == a;
        Long hit = inTable ? priceCache.get(a.id()) : null;
        if (hit != null) return hit;
        if (!busy.add(a.id())) return -1; // a cycle in the parts
        double s = 0;
        boolean ok = true;
        for (Part p : a.parts()) {
            Article part = byId.get(p.id());
            long v = part == null ? -1 : price(part, f, busy);
            if (v < 0) {
                ok = false;
                break;
            }
            // Part counts may be fractional. 0.5 of a part priced 31 adds 15.5, and the ceil below
            // lifts the floor to 16.
            s += v * p.n();
        }
        busy.remove(a.id());
        // The own share times the tier factor plus the parts, rounded; never
        // below the rounded-up part sum and never below 1.
        long v = ok
                ? Math.max(1, Math.max((long) Math.ceil(s), Math.round(a.own() * f[a.tier().ordinal()] + s)))
                : -1;
        // With the FE dial on, the FE cost is a floor for the price.
        double rate = f[Tier.values().length];
        if (v > 0 && a.fe() > 0 && rate > 0)
            v = Math.max(v, (long) Math.ceil(a.fe() * rate * 100));
        // A failure caused by a cycle depends on which article the recursion started from, so it
        // is cached only once busy is empty again, at the outermost call. Successes are cached at
        // every level.
        if (inTable && (ok || busy.isEmpty())) priceCache.put(a.id(), v);
        return v;
    }

    /**
     * The MI mod id, also the namespace of the MI items.
     */
    public static final String MODID = "modern_industrialization";
    /** The namespaces of the articles. */
    public static final String[] NAMESPACES = {MODID};

    /** Case, blanks, underscores, dashes, dots and colons do not count in the
     *  search: a "stainlesssteel" search hits "stainless_steel_machine_casing".
     */
    private static String fold(String s) {
        // Example: "Stainless Steel" folds to "stainlesssteel".
        return s.toLowerCase(java.util.Locale.ROOT).replaceAll("[\\s_\\-.:]", "");
    }

    /**
     * The article search: an article whose item description id is one of
     * {@code keys}, or whose id path holds the query of at least two characters.
     */
    public static List<Article> search(String query, Set<String> keys) {
        String needle = query == null ? "" : fold(query);
        List<Article> hits = new ArrayList<>();
        // A query under two characters, after folding, matches by id only through keys. With no
        // keys as well, the result is empty.
        if (needle.length() < 2 && keys.isEmpty()) return hits;
        for (Article a : articles()) {
            if (keys.contains(a.item().getDescriptionId())
                    || (needle.length() >= 2 && fold(a.id().getPath()).contains(needle)))
                hits.add(a);
        }
        return hits;
    }

    /** Adds the comma separated keys of {@code list}, trimmed and prefixed,
     *  at most 32 new ones of up to 96 characters each.
     */
    public static void addKeys(Set<String> into, String prefix, String list) {
        if (list == null || list.isBlank()) return;
        int added = 0;
        for (String k : list.split(",")) {
            if (added >= 32) break;
            k = k.trim();
            // Only keys that are actually new count toward the 32. Keys over 96 characters, blanks
            // and repeats are skipped without counting.
            if (!k.isEmpty() && k.length() <= 96 && into.add(prefix + k)) added++;
        }
    }

    public enum Outcome {OK, OFF_SALE, BAD_QTY, NO_MONEY, NO_ROOM}

    /** The result of one purchase: the outcome, the granted item (the empty
     *  one at a refusal), the count and the total in cents.
     */
    public record Result(Outcome outcome, ItemStack item, int count, long totalCents) {
        public boolean ok() {
            return outcome == Outcome.OK;
        }

        static Result refused(Outcome outcome, int count, long total) {
            return new Result(outcome, ItemStack.EMPTY, count, total);
        }
    }

    /** The request parameters of the buy button for {@code a}. */
    public static Map<String, String> buyParams(Article a) {
        return Map.of(P_ITEM, a.id().toString());
    }

    /** Room for the goods in the main storage: empty slots in full, partly
     *  filled ones up to their common max stack, capped at Integer.MAX_VALUE.
     */
    public static int room(ServerPlayer player, ItemStack goods) {
        int max = Math.max(1, goods.getMaxStackSize());
        long n = 0;
        for (ItemStack s : player.getInventory().items) {
            if (s.isEmpty()) n += max;
            else if (ItemStack.isSameItemSameComponents(s, goods))
                n += Math.max(0, Math.min(max, s.getMaxStackSize()) - s.getCount());
        }
        // Summed as a long so that many empty slots with a large max cannot wrap before the cap.
        return (int) Math.min(Integer.MAX_VALUE, n);
    }

    /** Price times quantity, Long.MAX_VALUE on overflow, so that
     *  {@link MoneyBridge#charge} refuses instead of charging a wrapped total.
     */
    public static long total(long price, int qty) {
        try {
            // An overflowing total becomes Long.MAX_VALUE rather than a wrapped, possibly negative
            // amount.
            return Math.multiplyExact(price, (long) qty);
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Purchase: every check first, then the charge, then the goods; what does
     * not fit into the inventory is dropped at the player.
     */
    public static Result buy(ServerPlayer player, Map<String, String> params) {
        Article a = article(net.minecraft.resources.ResourceLocation.tryParse(params.getOrDefault(P_ITEM, "")));
        if (a == null) return Result.refused(Outcome.OFF_SALE, 0, 0);
        int qty = ShopUtil.parseQty(params.get(QTY));
        // A negative value from parseQty means the quantity was refused.
        if (qty < 0) return Result.refused(Outcome.BAD_QTY, 0, 0);
        ItemStack goods = a.stack();
        if (goods.isEmpty()) return Result.refused(Outcome.OFF_SALE, 0, 0);
        int room = room(player, goods);
        // Room is checked before charging, so a refusal never costs money. On refusal the count
        // carries the room that is left.
        if (qty > room) return Result.refused(Outcome.NO_ROOM, room, 0);
        long total = total(price(a), qty);
        // Charged before any goods are handed out. A refused charge gives nothing.
        if (!MoneyBridge.charge(player, total)) return Result.refused(Outcome.NO_MONEY, 0, total);
        int perStack = Math.max(1, goods.getMaxStackSize());
        int left = qty;
        while (left > 0) {
            ItemStack s = goods.copyWithCount(Math.min(left, perStack));
            left -= s.getCount();
            // add() may take only part of the stack. The remainder left in s is dropped at the
            // player.
            if (!player.getInventory().add(s) && !s.isEmpty()) player.drop(s, false);
        }
        // The result item is one unit of the goods, while count carries the quantity bought.
        return new Result(Outcome.OK, goods.copyWithCount(1), qty, total);
    }

    public static void register() {
        try {
            MiShopSite.register();
        } catch (LinkageError e) { // missing or incomplete MI classes only log a warning
            Intranet.LOGGER.warn("Intranet: cannot put up the MI website, it may be missing or incomplete ({})",
                    e.toString());
        }
    }
}
