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

/**
 * The Solar Flux shop website: the article table read from {@link #TABLE}, the prices derived from it
 * and the configured factors, and the purchase of an article.
 *
 * An article's price is its own cost weighted by its tier's factor plus the price of its parts, and
 * for an article with energy behind it no less than what that energy is worth.
 */
public final class SolarfluxShop {

    /** The website id. */
    public static final String SITE = "solarflux";

    /** The page address of the store. */
    public static final String URL = "intranet://" + SITE;

    /** Where the price table lives on the classpath. */
    public static final String TABLE = "/intranet_shops/solarflux_shop.json";

    /** The largest quantity one order may ask for. */
    public static final int MAX_QTY = 64;

    /** Articles per catalog page. */
    public static final int PER_PAGE = 24;

    /** Buy parameter: which article, by its registry id. */
    public static final String P_ITEM = "id";

    /** The other buy parameter: how many. */
    public static final String QTY = "qty";

    private static List<Article> table;
    private static List<Article> testTable;
    private static Boolean testPresent;

    /* ---- The tiers, one factor each ------------------------------------------------------ */

    /** A difficulty tier, each with its configured price factor. */
    public enum Tier {
        /** Factor from {@link ShopConfig#SOLARFLUX_FACTOR_EARLY}. */
        EARLY,
        /** Factor from {@link ShopConfig#SOLARFLUX_FACTOR_MID}. */
        MID,
        /** Factor from {@link ShopConfig#SOLARFLUX_FACTOR_LATE}. */
        LATE,
        /** Factor from {@link ShopConfig#SOLARFLUX_FACTOR_ENDGAME}. */
        ENDGAME;

        /** This tier's configured multiplier. */
        public double factor() {
            return switch (this) {
                case EARLY -> ShopConfig.SOLARFLUX_FACTOR_EARLY.get();
                case MID -> ShopConfig.SOLARFLUX_FACTOR_MID.get();
                case LATE -> ShopConfig.SOLARFLUX_FACTOR_LATE.get();
                case ENDGAME -> ShopConfig.SOLARFLUX_FACTOR_ENDGAME.get();
            };
        }

        /** The lowercase name of the tier. */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /* ---- The catalog categories ---------------------------------------------------------- */

    /** The department an article is shown under. */
    public enum Category {
        /** The panels. */
        PANELS("solarflux:sp_3"),
        /** The cells. */
        CELLS("solarflux:photovoltaic_cell_3"),
        /** The upgrades. */
        UPGRADES("solarflux:efficiency_upgrade"),
        /** The materials panels are built from. */
        MATERIALS("solarflux:mirror");

        /** The item shown next to the department's name. */
        public final ResourceLocation icon;

        Category(String icon) {
            this.icon = ResourceLocation.parse(icon);
        }

        /** The lowercase name of the department. */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** Looked up by name, ignoring case, or null when there is no such department. */
        public static Category of(String name) {
            // A null name matches nothing, so the result is null.
            for (Category c : values()) {
                if (c.name().equalsIgnoreCase(name)) {
                    return c;
                }
            }
            return null;
        }
    }

    /** One line of a recipe: how many of which item a piece is built from. */
    public record Part(ResourceLocation id, double n) {
    }

    /** A generator's stats. */
    public record Specs(long transfer, long capacity, double bonus, int max, int range) {

        /** No stats at all. */
        public static final Specs NONE = new Specs(0, 0, 0.0, 0, 0);

        /** Negative and non-finite numbers are clamped to zero. */
        public Specs {
            transfer = Math.max(0, transfer);
            capacity = Math.max(0, capacity);
            // NaN and the infinities become 0.
            bonus = Double.isFinite(bonus) ? Math.max(0.0, bonus) : 0.0;
            max = Math.max(0, max);
            range = Math.max(0, range);
        }

        /** Whether every number is zero. */
        public boolean isEmpty() {
            // The constructor clamps the fields, so a record built from negative numbers also
            // equals NONE.
            return equals(NONE);
        }
    }

    /**
     * One thing in the store.
     *
     * @param id       the item's registry name
     * @param own      the article's own cost, before its tier's factor
     * @param tier     which tier factor weights the own cost
     * @param category the department the item is shown under
     * @param parts    what the article is built from; their prices add to its price
     * @param fe       the energy behind the article, in FE; its worth is a floor for the price
     * @param specs    the generator's stats, {@link Specs#NONE} when there are none
     */
    public record Article(ResourceLocation id, double own, Tier tier, Category category, List<Part> parts, long fe, Specs specs) {
        public Article {
            // The parts are copied, so later changes to the caller's list cannot change a price.
            parts = List.copyOf(parts);
            fe = Math.max(0, fe);
            specs = specs == null ? Specs.NONE : specs;
        }

        public Article(ResourceLocation id, double own, Tier tier, Category category, List<Part> parts, long fe) {
            this(id, own, tier, category, parts, fe, Specs.NONE);
        }

        public Article(ResourceLocation id, double own, Tier tier, Category category, List<Part> parts) {
            this(id, own, tier, category, parts, 0L);
        }

        /**
         * An article without parts or energy: its price is {@code own * factor(tier)}.
         */
        public Article(ResourceLocation id, double own, Tier tier, Category category) {
            this(id, own, tier, category, List.of(), 0L);
        }

        public Item item() { return BuiltInRegistries.ITEM.get(id); }
        public ItemStack stack() { return new ItemStack(item()); }
    }

    /* ---- The table ----------------------------------------------------------------------- */

    /** The price table, read once from {@link #TABLE} unless a test table is in use. */
    public static synchronized List<Article> table() {
        if (testTable != null) {
            return testTable;
        }
        if (table == null) {
            // The result is kept even when it is empty, so a missing file is read only once.
            table = Collections.unmodifiableList(read(TABLE));
        }
        return table;
    }

    /**
     * Reads the price table at a classpath resource. A missing or unreadable file gives an empty table
     * and a log line, never an exception.
     */
    static List<Article> read(String path) {
        try (InputStream in = SolarfluxShop.class.getResourceAsStream(path)) {
            if (in == null) {
                Intranet.LOGGER.warn("Intranet: Solar Flux price table {} missing, the Solar Flux website stays empty", path);
                return new ArrayList<>();
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return read(reader, path);
            }
        } catch (IOException e) {
            Intranet.LOGGER.error("Intranet: cannot read the Solar Flux price table {}", path, e);
            return new ArrayList<>();
        }
    }

    /**
     * Parses the table out of a reader. Bad lines and duplicate ids are left out with a warning, and so
     * is every article with a part that is not in the table. A file that cannot be parsed gives an empty
     * table.
     */
    public static List<Article> read(Reader reader, String source) {
        List<Article> out = new ArrayList<>();
        try {
            // A root that is not an object, or a missing "items" array, throws here and ends in
            // the catch below with an empty table.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            Set<ResourceLocation> seen = new HashSet<>();
            for (JsonElement el : root.getAsJsonArray("items")) {
                Article a = null;
                try {
                    // A missing field gives a null from get and then an exception, as does a value
                    // of the wrong type. Either way the line counts as bad.
                    a = line(el.getAsJsonObject());
                } catch (RuntimeException skipped) {
                    // a line that does not parse is dropped below
                }
                // seen.add fails for a repeated id, so the first line with an id wins and later
                // ones are reported like bad lines.
                if (a == null || !seen.add(a.id())) {
                    Intranet.LOGGER.warn("Intranet: bad line in the Solar Flux price table {} left out: {}", source, el);
                    continue;
                }
                out.add(a);
            }
        } catch (RuntimeException e) {
            Intranet.LOGGER.error("Intranet: cannot read the Solar Flux price table {}", source, e);
            out.clear();
            return out;
        }
        // Dropping an article can orphan others built from it, so repeat until nothing more drops.
        boolean dropped = true;
        // Each pass rebuilds the id set from the survivors. Example: A is built from B, B from C,
        // and C is missing. The first pass drops B, while A still sees B in the set. The second
        // pass drops A, and the third drops nothing.
        while (dropped) {
            dropped = false;
            Set<ResourceLocation> ids = new HashSet<>();
            for (Article a : out) {
                ids.add(a.id());
            }
            java.util.Iterator<Article> it = out.iterator();
            while (it.hasNext()) {
                Article a = it.next();
                for (Part p : a.parts()) {
                    if (!ids.contains(p.id())) {
                        Intranet.LOGGER.warn("Intranet: Solar Flux price table {}: {} left out, its part {} is not in the table", source, a.id(), p.id());
                        it.remove();
                        dropped = true;
                        break;
                    }
                }
            }
        }
        return out;
    }

    private static Article line(JsonObject o) {
        ResourceLocation id = ResourceLocation.tryParse(o.get("id").getAsString());
        Category category = Category.of(o.get("category").getAsString());
        Tier tier = null;
        for (Tier t : Tier.values()) {
            // Tier names must match exactly in upper case, unlike categories, which ignore case.
            if (t.name().equals(o.get("tier").getAsString())) {
                tier = t;
            }
        }
        double own = o.get("own").getAsDouble();
        if (id == null || category == null || tier == null || !Double.isFinite(own) || own < 0) {
            return null;
        }
        List<Part> parts = new ArrayList<>();
        if (o.has("parts")) {
            for (JsonElement pe : o.getAsJsonArray("parts")) {
                JsonObject po = pe.getAsJsonObject();
                ResourceLocation pid = ResourceLocation.tryParse(po.get("id").getAsString());
                double n = po.get("n").getAsDouble();
                // Only a direct self-reference is refused here. Longer loops are caught when
                // pricing.
                if (pid == null || pid.equals(id) || !Double.isFinite(n) || n <= 0) {
                    return null;
                }
                parts.add(new Part(pid, n));
            }
        }
        // An own cost of zero is allowed when parts carry the price.
        if (own <= 0 && parts.isEmpty()) {
            return null; // neither own cost nor parts: nothing to price
        }
        /*
         * Optional: the energy behind the article, a whole number of FE from zero to a trillion.
         * Anything else makes the line bad.
         */
        long fe = 0;
        if (o.has("fe")) {
            double d = o.get("fe").getAsDouble();
            // A whole number up to 1e12 is held exactly by a double, so the cast below loses
            // nothing.
            if (!Double.isFinite(d) || d < 0 || d != Math.rint(d) || d > 1e12) {
                return null;
            }
            fe = (long) d;
        }
        /*
         * Optional generator stats. Any number out of range makes the whole line bad.
         */
        Specs specs = Specs.NONE;
        if (o.has("specs")) {
            JsonObject so = o.getAsJsonObject("specs");
            long transfer = whole(so, "transfer");
            long capacity = whole(so, "capacity");
            long max = whole(so, "max");
            long range = whole(so, "range");
            double bonus = so.has("bonus") ? so.get("bonus").getAsDouble() : 0.0;
            // The caps on max and range keep the int casts below lossless. A -1 from whole marks a
            // bad field, since valid values are never negative.
            if (transfer < 0 || capacity < 0 || max < 0 || max > MAX_QTY || range < 0 || range > 1024
                    || !Double.isFinite(bonus) || bonus < 0 || bonus > 1000) {
                return null;
            }
            specs = new Specs(transfer, capacity, bonus, (int) max, (int) range);
        }
        return new Article(id, own, tier, category, parts, fe, specs);
    }

    /** An optional whole-number field: 0 when absent, -1 when it is not a finite whole number in 0..1e15. */
    private static long whole(JsonObject o, String key) {
        if (!o.has(key)) {
            return 0;
        }
        double d = o.get(key).getAsDouble();
        // Values up to 1e15 are whole numbers a double holds exactly, well inside the long range.
        return !Double.isFinite(d) || d < 0 || d != Math.rint(d) || d > 1e15 ? -1 : (long) d;
    }

    /**
     * Swaps in a test table and a stand-in for the mod check, and drops the caches; {@code null} puts
     * the real ones back.
     */
    public static synchronized void useForTest(List<Article> articles, Boolean present) {
        testTable = articles == null ? null : List.copyOf(articles);
        testPresent = present;
        // The class lock is already held here, so this order is class lock then priceCache, the
        // same as elsewhere.
        synchronized (priceCache) {
            priceCache.clear();
            cachedFactors = null;
            articlesCache = null;
            byIdFor = null;
            // A null byIdFor never equals a table, so the next freshCaches rebuilds the index.
            byId = Map.of();
        }
    }

    // Prices in cents by article id, for the current table and factors; also the lock for all caches.
    private static final Map<ResourceLocation, Long> priceCache = new HashMap<>();
    // The factors the cached prices were computed with.
    private static double[] cachedFactors;
    // Table articles by id, built for the table instance held in byIdFor.
    private static Map<ResourceLocation, Article> byId = Map.of();
    private static List<Article> byIdFor;
    // The articles on sale, rebuilt when the table or the factors change.
    private static List<Article> articlesCache;

    private SolarfluxShop() {}

    /* ---- The config, read fresh each time -------------------------------------------------- */

    /** The configured dollars per FE. */
    public static double pricePerFe() { return ShopConfig.SOLARFLUX_PRICE_PER_FE.get(); }

    /** Whether the shop is switched on. */
    public static boolean enabled() {
        return Shops.open(SITE);
    }

    /** Whether Solar Flux is loaded, unless a test overrides the answer. */
    public static boolean solarfluxPresent() {
        if (testPresent != null) {
            return testPresent;
        }
        // Without a mod list, Solar Flux counts as absent.
        return net.neoforged.fml.ModList.get() != null && net.neoforged.fml.ModList.get().isLoaded("solarflux");
    }

    /** Whether the shop is shown: enabled, mod present and at least one article on sale. */
    public static boolean shown() {
        return enabled() && solarfluxPresent() && !articles().isEmpty();
    }

    /* ---- The catalog ----------------------------------------------------------------------- */

    /**
     * Rebuilds the id index when the table instance changed and drops the cached prices and articles
     * when the table or any factor changed. Returns the factors: one per tier, then the price per FE.
     */
    private static double[] freshCaches(List<Article> t) {
        // This compares the table instance, not its contents. table() returns the same list until
        // useForTest swaps it, and byIdFor set to null forces a rebuild.
        if (t != byIdFor) {
            Map<ResourceLocation, Article> m = new HashMap<>();
            for (Article a : t) {
                // The first occurrence of an id wins, matching read, which drops later duplicates.
                // A test table may still contain duplicates.
                m.putIfAbsent(a.id(), a);
            }
            byId = m;
            byIdFor = t;
            priceCache.clear();
            articlesCache = null;
        }
        double[] f = new double[Tier.values().length + 1];
        for (Tier tier : Tier.values()) {
            f[tier.ordinal()] = tier.factor();
        }
        f[Tier.values().length] = pricePerFe();
        // The factors come from the config on every call, so a changed setting drops the cached
        // prices on the next lookup. Arrays.equals compares doubles bit by bit, so a NaN factor
        // still matches itself and does not clear the cache each time. A null cachedFactors never
        // matches, so the first call fills it.
        if (!Arrays.equals(f, cachedFactors)) {
            priceCache.clear();
            articlesCache = null;
            cachedFactors = f;
        }
        return f;
    }

    /**
     * The articles on sale, in table order: those whose item exists and whose price is at least one
     * cent. Empty when the shop is off or the mod is missing.
     */
    public static List<Article> articles() {
        if (!enabled() || !solarfluxPresent()) {
            return List.of();
        }
        List<Article> t = table();
        // Same lock order as in price: table() first, then priceCache.
        synchronized (priceCache) {
            double[] f = freshCaches(t);
            if (articlesCache == null) {
                List<Article> out = new ArrayList<>();
                for (Article a : t) {
                    // A priced article is always at least one cent, so ">= 1" only leaves out the
                    // -1 of a recipe loop or a missing part.
                    if (BuiltInRegistries.ITEM.containsKey(a.id()) && price(a, f, new HashSet<>()) >= 1) {
                        out.add(a);
                    }
                }
                articlesCache = Collections.unmodifiableList(out);
            }
            return articlesCache;
        }
    }

    /** The articles one department sells, in table order. */
    public static List<Article> stock(Category category) {
        List<Article> out = new ArrayList<>();
        for (Article a : articles()) {
            if (a.category() == category) {
                out.add(a);
            }
        }
        return out;
    }

    /** The departments with anything on sale, in their fixed order, each with its number of articles. */
    public static Map<Category, Integer> departments() {
        Map<Category, Integer> out = new LinkedHashMap<>();
        for (Category c : Category.values()) {
            int n = stock(c).size();
            if (n > 0) {
                out.put(c, n);
            }
        }
        return out;
    }

    /** The article on sale with this id, or null. */
    public static Article article(ResourceLocation id) {
        if (id == null) {
            return null;
        }
        for (Article a : articles()) {
            if (a.id().equals(id)) {
                return a;
            }
        }
        return null;
    }

    /** The price of one piece in cents, or -1 when it cannot be priced. */
    public static long price(Article a) {
        List<Article> t = table();
        // table() is called before taking the priceCache lock. useForTest holds the class lock
        // while it takes priceCache, so taking them in the other order here could deadlock.
        synchronized (priceCache) {
            return price(a, freshCaches(t), new HashSet<>());
        }
    }

    /**
     * Prices one piece in cents. path holds the ids on the current chain of parts, and f holds the
     * tier factors followed by the price per FE, as built by freshCaches. Example: own 10 in tier
     * factor 1.5, one part priced 200 cents with n 2, gives s = 400 and a price of round(15 + 400)
     * = 415 cents.
     */
    private static long price(Article a, double[] f, Set<ResourceLocation> path) {
        // Only the table's own instance of an article is cached; another instance with the same id is priced fresh.
        boolean inTable = byId.get(a.id()) == a;
        Long known = inTable ? priceCache.get(a.id()) : null;
        if (known != null) {
            return known;
        }
        // A second visit to an id on the current chain means the recipes loop, for example A built
        // from B and B built from A. This check comes after the cache lookup, so an already priced
        // article never counts as a loop.
        if (!path.add(a.id())) {
            return -1; // loop in the recipes
        }
        double s = 0;
        boolean ok = true;
        for (Part p : a.parts()) {
            Article part = byId.get(p.id());
            // A part missing from the index makes the whole article unpriceable. read drops such
            // articles, but a table given to useForTest skips that step.
            long pv = part == null ? -1 : price(part, f, path);
            if (pv < 0) {
                ok = false;
                break;
            }
            s += pv * p.n();
        }
        // The id leaves the path on the way back, so two parts that share a sub-part are not taken
        // for a loop.
        path.remove(a.id());
        // The tier-weighted own cost plus the parts, never below the parts' sum and never below one cent.
        long v = ok ? Math.max(1, Math.max((long) Math.ceil(s), Math.round(a.own() * f[a.tier().ordinal()] + s))) : -1;
        // An article with energy behind it sells for no less than that energy is worth.
        if (ok && a.fe() > 0) {
            // The energy floor only raises a price. For example, fe 1000000 at 0.0001 dollars per
            // FE is worth 10000 cents, so a 415-cent result becomes 10000.
            v = Math.max(v, powerPrice(a.fe(), f[Tier.values().length]));
        }
        // A failure inside a walk may only come from the walk's own path, so only the outermost call caches one.
        if (inTable && (ok || path.isEmpty())) {
            // While a call is nested, path is not empty. A nested failure can come from the
            // caller's chain, such as a loop through an ancestor, and caching it would mark the
            // article unpriceable when it is priced from elsewhere. Only the outermost call, with
            // path empty again, may cache -1.
            priceCache.put(a.id(), v);
        }
        return v;
    }

    /**
     * What an amount of energy is worth in cents at the given dollars per FE; 0 when either is not
     * positive.
     */
    public static long powerPrice(long fe, double dollarsPerFe) {
        if (fe <= 0 || dollarsPerFe <= 0) {
            return 0;
        }
        // Capped well inside the long range.
        return Math.round(Math.min(9e18, (double) fe * dollarsPerFe * 100.0));
    }

    /* ---- Related articles ------------------------------------------------------------------ */

    /**
     * Other articles on sale to show next to one, at most {@code max}, without the article itself:
     * first its parts and the articles built from it within its department, then those in other
     * departments, then upgrades with a bonus for an article with energy behind it, then the nearest
     * neighbours in its department.
     */
    public static List<Article> related(Article a, int max) {
        List<Article> all = articles();
        // First occurrence wins.
        Map<ResourceLocation, Article> sold = new LinkedHashMap<>();
        for (Article x : all) {
            sold.putIfAbsent(x.id(), x);
        }
        // The articles built from this one.
        List<Article> users = new ArrayList<>();
        for (Article x : all) {
            for (Part p : x.parts()) {
                if (p.id().equals(a.id())) {
                    users.add(x);
                    break;
                }
            }
        }
        LinkedHashMap<ResourceLocation, Article> out = new LinkedHashMap<>();
        for (Part p : a.parts()) {
            Article x = sold.get(p.id());
            if (x != null && x.category() == a.category()) {
                out.putIfAbsent(x.id(), x);
            }
        }
        for (Article x : users) {
            if (x.category() == a.category()) {
                out.putIfAbsent(x.id(), x);
            }
        }
        for (Part p : a.parts()) {
            Article x = sold.get(p.id());
            if (x != null) {
                out.putIfAbsent(x.id(), x);
            }
        }
        for (Article x : users) {
            out.putIfAbsent(x.id(), x);
        }
        if (a.fe() > 0) {
            for (Article x : all) {
                if (x.category() == Category.UPGRADES && x.specs().bonus() > 0) {
                    out.putIfAbsent(x.id(), x);
                }
            }
        }
        // Neighbours in the same department, nearest first, one from each side in turn.
        int at = all.indexOf(a);
        if (at >= 0) {
            // d runs far enough to reach both ends. Example: for at = 3 the order is 2, 4, 1, 5,
            // 0, 6, and so on.
            for (int d = 1; d < all.size(); d++) {
                for (int i : new int[]{at - d, at + d}) {
                    if (i >= 0 && i < all.size() && all.get(i).category() == a.category()) {
                        out.putIfAbsent(all.get(i).id(), all.get(i));
                    }
                }
            }
        }
        // The article itself is removed last, so none of the steps above has to skip it.
        out.remove(a.id());
        List<Article> list = new ArrayList<>(out.values());
        // A negative max gives an empty list.
        return list.subList(0, Math.min(Math.max(0, max), list.size()));
    }

    /* ---- Searching -------------------------------------------------------------------------- */

    /** The namespaces of the items this shop sells. */
    public static final String[] NAMESPACES = {"solarflux"};

    /** Lowercase without whitespace and the delimiters {@code _ - . :}. */
    private static String fold(String s) {
        // Example: "Sp_3" and "sp 3" both fold to "sp3".
        return s.toLowerCase(Locale.ROOT).replaceAll("[\\s_\\-.:]", "");
    }

    /**
     * The articles on sale whose folded id path contains the folded query (at least two characters
     * long), or whose item's description id is one of {@code keys}.
     */
    public static List<Article> search(String query, Set<String> keys) {
        String needle = query == null ? "" : fold(query);
        List<Article> hits = new ArrayList<>();
        // A one-character query matches nothing by path, but keys can still match. keys must not
        // be null.
        if (needle.length() < 2 && keys.isEmpty()) {
            return hits;
        }
        for (Article a : articles()) {
            if (keys.contains(a.item().getDescriptionId())
                    || (needle.length() >= 2 && fold(a.id().getPath()).contains(needle))) {
                hits.add(a);
            }
        }
        return hits;
    }

    /**
     * Adds up to 32 new keys from a comma-separated list, each behind {@code prefix}. Blank keys and
     * keys longer than 96 characters are skipped and do not count.
     */
    public static void addKeys(Set<String> into, String prefix, String list) {
        if (list == null || list.isBlank()) {
            return;
        }
        int added = 0;
        for (String k : list.split(",")) {
            if (added >= 32) {
                break;
            }
            String key = k.trim();
            // The limit counts only keys that were new to the set. A key already present does not
            // use up any of the 32.
            if (!key.isEmpty() && key.length() <= 96 && into.add(prefix + key)) {
                added++;
            }
        }
    }

    /* ---- A purchase ------------------------------------------------------------------------ */

    /** Why something may not go over the counter. */
    public enum Outcome { OK, OFF_SALE, BAD_QTY, NO_MONEY, NO_ROOM }

    /** The outcome of a purchase: the goods and quantity or why not, and what changed hands. */
    public record Result(Outcome outcome, ItemStack item, int count, long totalCents) {

        public boolean ok() { return outcome == Outcome.OK; }

        static Result refused(Outcome outcome, int count, long total) {
            return new Result(outcome, ItemStack.EMPTY, count, total);
        }
    }

    /** Price times quantity, clamped to {@code Long.MAX_VALUE} on overflow. */
    public static long total(long price, int qty) {
        // The total is clamped rather than allowed to wrap, so an overflowing order asks for
        // Long.MAX_VALUE and cannot turn into a small or negative charge.
        try {
            return Math.multiplyExact(price, (long) qty);
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }

    /** The buy parameters for an article. */
    public static Map<String, String> buyParams(Article a) {
        return Map.of(P_ITEM, a.id().toString());
    }

    /**
     * How many of the goods fit into the player's main inventory: empty slots and the room left on
     * stacks of the same item.
     */
    public static int room(ServerPlayer player, ItemStack goods) {
        // At least 1, so an item reporting a stack size of zero still counts as fitting in an
        // empty slot.
        int max = Math.max(1, goods.getMaxStackSize());
        long n = 0;
        for (ItemStack s : player.getInventory().items) {
            if (s.isEmpty()) {
                n += max;
            } else if (ItemStack.isSameItemSameComponents(s, goods)) {
                // The room on a stack is bounded by the smaller of the two stack limits.
                n += Math.max(0, Math.min(max, s.getMaxStackSize()) - s.getCount());
            }
        }
        // A sum over many slots is held in a long, then capped to the int range.
        return (int) Math.min(Integer.MAX_VALUE, n);
    }

    /**
     * Buys the requested quantity of an article: checks the article, the quantity and the room, charges
     * the total, then hands the goods over in stacks.
     */
    public static Result buy(ServerPlayer player, Map<String, String> params) {
        // An id that does not parse gives null, and article(null) is null, so it ends as OFF_SALE.
        Article a = article(ResourceLocation.tryParse(params.getOrDefault(P_ITEM, "")));
        if (a == null) {
            return Result.refused(Outcome.OFF_SALE, 0, 0);
        }
        int qty = ShopUtil.parseQty(params.get(QTY));
        if (qty < 0) {
            return Result.refused(Outcome.BAD_QTY, 0, 0);
        }
        ItemStack goods = a.stack();
        if (goods.isEmpty()) {
            return Result.refused(Outcome.OFF_SALE, 0, 0);
        }
        // Room is checked before charging, so no money is taken for goods that do not fit.
        int room = room(player, goods);
        if (qty > room) {
            // The count carries how many would fit.
            return Result.refused(Outcome.NO_ROOM, room, 0);
        }
        long total = total(price(a), qty);
        // An article on sale always prices at one cent or more, so the total is positive. A
        // refused charge reports the total that was asked.
        if (!MoneyBridge.charge(player, total)) {
            return Result.refused(Outcome.NO_MONEY, 0, total);
        }
        int perStack = Math.max(1, goods.getMaxStackSize());
        // The goods are handed over in pieces no bigger than a full stack.
        for (int left = qty; left > 0; ) {
            ItemStack s = goods.copyWithCount(Math.min(left, perStack));
            left -= s.getCount();
            if (!player.getInventory().add(s) && !s.isEmpty()) {
                // Should not happen after the room check; the money is taken, so the rest is dropped rather than lost
                player.drop(s, false);
            }
        }
        // item is a single piece of the goods. The quantity is in count.
        return new Result(Outcome.OK, goods.copyWithCount(1), qty, total);
    }

    /**
     * Puts up the Solar Flux website. A linkage error is logged instead of passed on.
     */
    public static void register() {
        // A missing or incomplete class behind the site shows up as a LinkageError, which stops
        // here instead of reaching the caller.
        try {
            SolarfluxShopSite.register();
        } catch (LinkageError e) {
            Intranet.LOGGER.warn("Intranet: cannot put up the Solar Flux website, it may be missing or incomplete ({})", e.toString());
        }
    }
}
