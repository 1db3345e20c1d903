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
import java.util.Comparator;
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
 * The Create website: a shop for Create items, priced from a table of parts and labour.
 */
public final class CreateShop {

    private CreateShop() {}

    public static final String SITE = "create";
    public static final String URL = "intranet://create";

    /** Classpath resource holding the price table. */
    public static final String TABLE = "/intranet_shops/create_shop.json";

    public static final int MAX_QTY = 64;
    public static final int PER_PAGE = 24;

    public static final String P_ITEM = "id";   // item to buy, resource id as text
    public static final String QTY = "qty";

    /** How deep a line is dug into Create. Each tier has its own price factor in the config. */
    public enum Tier {
        ANDESITE, BRASS, TRAINS, ELECTRIC, ENDGAME;

        public double factor() {
            return switch (this) {
                case ANDESITE -> ShopConfig.CREATE_FACTOR_ANDESITE.get();
                case BRASS -> ShopConfig.CREATE_FACTOR_BRASS.get();
                case TRAINS -> ShopConfig.CREATE_FACTOR_TRAINS.get();
                case ELECTRIC -> ShopConfig.CREATE_FACTOR_ELECTRIC.get();
                case ENDGAME -> ShopConfig.CREATE_FACTOR_ENDGAME.get();
            };
        }

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * A shelf of the shop, shown with the item named by its icon.
     */
    public enum Category {
        KINETICS("create:cogwheel"),
        PROCESSING("create:mechanical_press"),
        LOGISTICS("create:brass_funnel"),
        FLUIDS("create:fluid_pipe"),
        CONTRAPTIONS("create:mechanical_piston"),
        TRAINS("create:track_station"),
        REDSTONE("create:redstone_link"),
        ELECTRIC("createaddition:electric_motor"),
        ENCHANTING("create_enchantment_industry:blaze_enchanter"),
        TOOLS("create:wrench"),
        COMPONENTS("create:precision_mechanism"),
        BUILDING("create:copycat_panel");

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

    /** One line of a part list: [n] pieces of the item [id] per article. */
    public record Part(ResourceLocation id, double n) {}

    /**
     * One article on the shelf. Its price is worked out from its parts when asked for.
     *
     * @param own the article's own labour, scaled by the factor of its tier.
     * @param parts the parts the article is made of; each must be in the table as well.
     * @param fe stored energy; its price per the config is a lower bound on the article's price.
     * @param specs named numbers about the article.
     */
    public record Article(ResourceLocation id, double own, Tier tier, Category category,
                          List<Part> parts, double fe, Map<String, Double> specs, boolean desc) {

        public Article {
            // The record keeps its own copies of the caller's collections. List.copyOf rejects
            // null parts, and the specs keep their insertion order.
            parts = List.copyOf(parts);
            specs = Collections.unmodifiableMap(new LinkedHashMap<>(specs));
        }

        public Article(ResourceLocation id, double own, Tier tier, Category category,
                       List<Part> parts, double fe) {
            this(id, own, tier, category, parts, fe, Map.of(), false);
        }

        public Article(ResourceLocation id, double own, Tier tier, Category category, List<Part> parts) {
            this(id, own, tier, category, parts, 0.0);
        }

        public Article(ResourceLocation id, double own, Tier tier, Category category) {
            this(id, own, tier, category, List.of());
        }

        public Item item() {
            return BuiltInRegistries.ITEM.get(id);
        }

        public ItemStack stack() {
            return new ItemStack(item());
        }
    }

    /** Prices worked out so far, by id. Valid for [byIdFor] and [cachedFactors]. */
    private static final Map<ResourceLocation, Long> priceCache = new HashMap<>();

    /**
     * The factors the caches were computed with. When the config changes them, the caches are cleared.
     */
    private static double[] cachedFactors;

    /** The table's lines by id, for looking up parts while pricing. */
    private static Map<ResourceLocation, Article> byId = Map.of();
    /** The table [byId] was built from. */
    private static List<Article> byIdFor;

    /**
     * The shelf last worked out, so the check does not go through every line of the
     * table anew on every call.
     */
    private static List<Article> articlesCache;

    /** How many similar articles are shown at most. */
    public static final int SIMILAR = 5;

    // === State =============================================================

    public static boolean enabled() {
        return Shops.open(SITE);
    }

    /**
     * Whether Create is loaded. Tests may override this.
     */
    public static boolean createPresent() {
        if (testPresent != null) return testPresent;
        return ModList.get() != null && ModList.get().isLoaded("create");
    }

    /**
     * Whether the website goes up at all.
     */
    public static boolean shown() {
        // Needs the shelf, which prices the whole table on its first call.
        return enabled() && createPresent() && !articles().isEmpty();
    }

    // === The price table ===================================================

    private static List<Article> table;
    /** Set by [useForTest], stands in for the table read from the resources. */
    private static List<Article> testTable;
    private static Boolean testPresent;

    public static synchronized List<Article> table() {
        if (testTable != null) return testTable;
        if (table == null) {
            // Read once. An empty table from a missing resource is kept as well and not read
            // again.
            table = Collections.unmodifiableList(read(TABLE));
        }
        return table;
    }

    /**
     * Read the table from a classpath resource.
     *
     * A missing or unreadable resource gives an empty table instead of an error.
     */
    static List<Article> read(String resource) {
        try (InputStream in = CreateShop.class.getResourceAsStream(resource)) {
            if (in == null) {
                Intranet.LOGGER.warn("Intranet: Create price table {} missing, the Create website stays empty", resource);
                return new ArrayList<>();
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return read(reader, resource);
            }
        } catch (IOException e) {
            Intranet.LOGGER.error("Intranet: cannot read the Create price table {}", resource, e);
            return new ArrayList<>();
        }
    }

    /** Read one table from whatever lies behind the reader. Bad and duplicate lines are logged and left out. */
    public static List<Article> read(Reader reader, String name) {
        List<Article> out = new ArrayList<>();
        try {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            Set<ResourceLocation> seen = new HashSet<>();
            for (JsonElement el : root.getAsJsonArray("items")) {
                Article a = null;
                try {
                    // A missing field makes o.get return null and the call on it throws, as does a
                    // value of the wrong JSON type. Either way the line counts as bad.
                    a = line(el.getAsJsonObject());
                } catch (RuntimeException ignored) {
                    // [a] stays null, the line is logged below
                }
                // Only the first line with an id is kept. Later lines with the same id are logged
                // as bad and left out.
                if (a == null || !seen.add(a.id())) {
                    Intranet.LOGGER.warn("Intranet: bad line in the Create price table {} left out: {}", name, el);
                    continue;
                }
                out.add(a);
            }
        } catch (RuntimeException e) {
            Intranet.LOGGER.error("Intranet: cannot read the Create price table {}", name, e);
            // A file that fails as a whole gives an empty table, never the lines read before the
            // failure.
            out.clear();
            return out;
        }
        // Lines whose parts are missing from the table are left out whole. Dropping one line
        // can leave others without a part, so repeat until nothing more is dropped.
        boolean dropped = true;
        // Each pass rebuilds the id set from the lines kept so far. Example: A needs B, B needs C,
        // and C is absent. The first pass drops B while A still sees B in the set, the second pass
        // drops A, and the third finds nothing and ends.
        while (dropped) {
            dropped = false;
            Set<ResourceLocation> ids = new HashSet<>();
            for (Article a : out) ids.add(a.id());
            Iterator<Article> it = out.iterator();
            while (it.hasNext()) {
                Article a = it.next();
                for (Part p : a.parts()) {
                    if (!ids.contains(p.id())) {
                        Intranet.LOGGER.warn("Intranet: Create price table {}: {} left out, its part {} is not in the table", name, a.id(), p.id());
                        it.remove();
                        dropped = true;
                        break;
                    }
                }
            }
        }
        return out;
    }

    /**
     * One line. Anything wrong here drops the whole line, giving null.
     */
    private static Article line(JsonObject o) {
        ResourceLocation id = ResourceLocation.tryParse(o.get("id").getAsString());
        Category category = Category.of(o.get("category").getAsString());
        Tier tier = null;
        for (Tier t : Tier.values()) {
            // The tier must match the enum name exactly, in capitals, whereas the category ignores
            // case.
            if (t.name().equals(o.get("tier").getAsString())) tier = t;
        }
        double own = o.get("own").getAsDouble();
        if (id == null || category == null || tier == null || !Double.isFinite(own) || own < 0) return null;

        List<Part> parts = new ArrayList<>();
        if (o.has("parts")) {
            for (JsonElement pe : o.getAsJsonArray("parts")) {
                JsonObject po = pe.getAsJsonObject();
                ResourceLocation pid = ResourceLocation.tryParse(po.get("id").getAsString());
                double n = po.get("n").getAsDouble();
                // A part naming the article itself is refused here. Longer loops are caught while
                // pricing.
                if (pid == null || pid.equals(id) || !Double.isFinite(n) || n <= 0) return null;
                parts.add(new Part(pid, n));
            }
        }
        // neither own labour nor parts: nothing to price
        if (own <= 0 && parts.isEmpty()) return null;

        double fe = o.has("fe") ? o.get("fe").getAsDouble() : 0.0;
        if (!Double.isFinite(fe) || fe < 0) return null;

        Map<String, Double> specs = new LinkedHashMap<>();
        if (o.has("specs")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("specs").entrySet()) {
                double v = e.getValue().getAsDouble();
                // Spec keys are 1 to 32 lowercase letters or underscores. Values must be finite
                // and not negative.
                if (!e.getKey().matches("[a-z_]{1,32}") || !Double.isFinite(v) || v < 0) return null;
                specs.put(e.getKey(), v);
            }
        }
        boolean desc = o.has("desc") && o.get("desc").getAsBoolean();
        return new Article(id, own, tier, category, parts, fe, specs, desc);
    }

    /**
     * Only for tests, lets in another table, switches Create in and out.
     *
     * Clears the caches, so the shelf is worked out anew.
     */
    public static synchronized void useForTest(List<Article> articles, Boolean present) {
        // List.copyOf rejects a null element. Null articles return to the resource table, and a
        // null present returns to the ModList check.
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

    // === Price and shelf ===================================================

    /**
     * Fit the caches to the table and the factors currently in the config.
     *
     * Returns the factors in force, one slot per [tier], last the price per stored fe.
     */
    private static double[] freshCaches(List<Article> t) {
        // Compared by identity. A different list object, such as a new test table, rebuilds the
        // index and drops every price worked out for the old one. putIfAbsent keeps the first line
        // of a duplicated id, as read() does.
        if (t != byIdFor) {
            Map<ResourceLocation, Article> m = new HashMap<>();
            for (Article a : t) m.putIfAbsent(a.id(), a);
            byId = m;
            byIdFor = t;
            priceCache.clear();
            articlesCache = null;
        }
        double[] f = new double[Tier.values().length + 1];
        // Slots follow the Tier ordinals. The last slot, after all tiers, is the price per stored
        // fe that price() reads.
        for (Tier tier : Tier.values()) f[tier.ordinal()] = tier.factor();
        f[Tier.values().length] = ShopConfig.CREATE_PRICE_PER_FE.get();
        // Factors are read from the config on every call, so a change at runtime clears the prices
        // and the shelf. On the first call cachedFactors is null, never equal, and the caches are
        // set up.
        if (!Arrays.equals(f, cachedFactors)) {
            priceCache.clear();
            articlesCache = null;
            cachedFactors = f;
        }
        return f;
    }

    /**
     * The articles on sale: in the item registry and priced at least 1. Empty while the shop
     * is closed or Create is missing.
     */
    public static List<Article> articles() {
        if (!enabled() || !createPresent()) return List.of();
        List<Article> t = table();
        // This lock guards priceCache, byId, byIdFor, cachedFactors and articlesCache. freshCaches
        // and the private price must only run inside it. table() is called before taking it, as in
        // price(Article), so the only nesting is in useForTest: class lock outside, this one
        // inside.
        synchronized (priceCache) {
            double[] f = freshCaches(t);
            if (articlesCache == null) {
                List<Article> out = new ArrayList<>();
                for (Article a : t) {
                    if (!BuiltInRegistries.ITEM.containsKey(a.id())) continue;
                    // Each article starts with an empty path. A priced article is always at least
                    // 1, so this check only keeps out the -1 of unpriceable ones.
                    if (price(a, f, new HashSet<>()) >= 1) out.add(a);
                }
                articlesCache = Collections.unmodifiableList(out);
            }
            return articlesCache;
        }
    }

    /** Articles of a shelf, in the order the table has them */
    public static List<Article> stock(Category category) {
        List<Article> out = new ArrayList<>();
        for (Article a : articles()) {
            if (a.category() == category) out.add(a);
        }
        return out;
    }

    /**
     * Similar articles: its parts, articles of the same shelf built from it, then the rest of
     * the shelf, same tier first. Each group is sorted closest in price first.
     *
     * At most [SIMILAR] articles.
     */
    public static List<Article> similar(Article a) {
        List<Article> all = articles();
        Set<ResourceLocation> partIds = new HashSet<>();
        for (Part p : a.parts()) partIds.add(p.id());
        long price = price(a);
        // Ties in price difference are ordered by id text, so the choice is stable. Each
        // comparison prices both articles under the lock, and cached table lines make that a
        // lookup.
        Comparator<Article> closest = Comparator.<Article>comparingLong(o -> Math.abs(price(o) - price))
                .thenComparing(o -> o.id().toString());
        List<Article> parts = new ArrayList<>();
        List<Article> users = new ArrayList<>();
        List<Article> sameTier = new ArrayList<>();
        List<Article> sameCategory = new ArrayList<>();
        for (Article o : all) {
            if (o.id().equals(a.id())) continue;
            // An article can be both a part and on the same shelf. putIfAbsent below keeps it
            // once, in its earliest group.
            if (partIds.contains(o.id())) parts.add(o);
            if (o.category() == a.category()) {
                // Users are only looked for on the same shelf.
                if (o.parts().stream().anyMatch(p -> p.id().equals(a.id()))) users.add(o);
                (o.tier() == a.tier() ? sameTier : sameCategory).add(o);
            }
        }
        parts.sort(closest);
        users.sort(closest);
        sameTier.sort(closest);
        sameCategory.sort(closest);
        // two of the links up front, two more behind them: what the article needs,
        // then what needs it. Whatever is left is filled from the same shelf.
        Map<ResourceLocation, Article> out = new LinkedHashMap<>();
        // At most two parts and two users go up front, so the fill from the shelf always has at
        // least one of the SIMILAR places.
        for (Article o : parts.subList(0, Math.min(2, parts.size()))) out.putIfAbsent(o.id(), o);
        for (Article o : users.subList(0, Math.min(2, users.size()))) out.putIfAbsent(o.id(), o);
        for (List<Article> group : List.of(sameTier, sameCategory)) {
            for (Article o : group) {
                if (out.size() >= SIMILAR) break;
                out.putIfAbsent(o.id(), o);
            }
        }
        return List.copyOf(out.values()).subList(0, Math.min(SIMILAR, out.size()));
    }

    /** Every occupied shelf and how much is on it */
    public static Map<Category, Integer> departments() {
        Map<Category, Integer> out = new LinkedHashMap<>();
        for (Category c : Category.values()) {
            int n = stock(c).size();
            if (n > 0) out.put(c, n);
        }
        return out;
    }

    public static Article article(ResourceLocation id) {
        if (id == null) return null;
        for (Article a : articles()) {
            if (a.id().equals(id)) return a;
        }
        return null;
    }

    // === Prices out of the table ===========================================

    /**
     * Price of one piece: the parts plus the own labour times the tier factor, at least the
     * price of its stored energy. -1 if it cannot be priced.
     */
    public static long price(Article a) {
        List<Article> t = table();
        synchronized (priceCache) {
            return price(a, freshCaches(t), new HashSet<>());
        }
    }

    /**
     * Walks the part list depth first. [path] holds the ids on the current walk, so a list that
     * loops back gives -1 instead of endless recursion. A missing or unpriceable part makes the
     * whole article -1. Example: two of a part priced 3 give s = 6, and own 1.5 at tier factor 2
     * gives round(3 + 6) = 9. Stored fe times the price per fe times 100 then sets a floor in the
     * same unit as totalCents, e.g. fe 2000 at 0.01 gives 2000.
     */
    private static long price(Article a, double[] f, Set<ResourceLocation> path) {
        // only the table's own line for an id is cached, other instances are worked out each time
        boolean inTable = byId.get(a.id()) == a;
        Long known = inTable ? priceCache.get(a.id()) : null;
        if (known != null) return known;
        if (!path.add(a.id())) return -1;   // the part list loops back to this article
        double s = 0;
        boolean ok = true;
        for (Part p : a.parts()) {
            Article part = byId.get(p.id());
            long pv = part == null ? -1 : price(part, f, path);
            if (pv < 0) {
                ok = false;
                break;
            }
            // Fractional counts are allowed. A part priced 3 at n 0.4 adds 1.2. With no own labour
            // round(1.2) = 1, but the parts' sum rounded up lifts the price to 2.
            s += pv * p.n();
        }
        // The id leaves [path] on the way back, so two parts sharing a sub-part are not taken for
        // a loop. Only a true cycle finds its own id still on the path.
        path.remove(a.id());
        // parts plus scaled own labour, rounded, never below the parts' sum rounded up nor below 1
        long v = ok ? Math.max(1, Math.max((long) Math.ceil(s),
                Math.round(a.own() * f[a.tier().ordinal()] + s))) : -1;
        // stored energy sets a lower bound on the price
        if (ok && a.fe() > 0) v = Math.max(v, Math.round(a.fe() * f[Tier.values().length] * 100));
        // a failure is only remembered at the top of the walk, where no caller's cycle can have caused it
        if (inTable && (ok || path.isEmpty())) priceCache.put(a.id(), v);
        return v;
    }

    // === Searching =========================================================

    /** Namespaces of Create and its addons. */
    public static final String[] NAMESPACES = {
            "create", "createaddition", "create_new_age", "create_enchantment_industry",
            "create_dragons_plus"
    };

    private static String fold(String s) {
        // Example: "Mechanical Press" and "mechanical_press" both fold to "mechanicalpress".
        return s.toLowerCase(Locale.ROOT).replaceAll("[\\s_\\-.:]", "");
    }

    /**
     * Articles whose item description key is in [keys], or whose path contains the query,
     * ignoring case, spaces and separators. A query shorter than two letters matches nothing.
     */
    public static List<Article> search(String query, Set<String> keys) {
        String needle = query == null ? "" : fold(query);
        List<Article> hits = new ArrayList<>();
        // With keys given, a short query still runs, but then only key matches count.
        if (needle.length() < 2 && keys.isEmpty()) return hits;
        for (Article a : articles()) {
            if (keys.contains(a.item().getDescriptionId())
                    || (needle.length() >= 2 && fold(a.id().getPath()).contains(needle))) hits.add(a);
        }
        return hits;
    }

    /**
     * Add the keys of a comma-separated list, each with [prefix] in front.
     *
     * Blank and over-long entries are skipped quietly.
     */
    public static void addKeys(Set<String> into, String prefix, String list) {
        if (list == null || list.isBlank()) return;
        int added = 0;
        for (String k : list.split(",")) {
            // one list adds at most 32 keys
            if (added >= 32) return;
            String key = k.trim();
            // The length limit applies to the entry without the prefix. An entry already in the
            // set does not count towards the 32.
            if (!key.isEmpty() && key.length() <= 96 && into.add(prefix + key)) added++;
        }
    }

    // === Shopping, straight into the hand ==================================

    /** How a purchase ended */
    public enum Outcome {
        OK,
        OFF_SALE,   // not on sale
        BAD_QTY,
        NO_MONEY,   // could not be charged
        NO_ROOM     // inventory too full
    }

    public record Result(Outcome outcome, ItemStack item, int count, long totalCents) {
        public boolean ok() {
            return outcome == Outcome.OK;
        }

        static Result refused(Outcome outcome, int count, long total) {
            return new Result(outcome, ItemStack.EMPTY, count, total);
        }
    }

    public static Map<String, String> buyParams(Article a) {
        return Map.of(P_ITEM, a.id().toString());
    }

    /**
     * How many of [goods] fit into the player's main inventory.
     *
     * Empty slots count a full stack, stacks of the same thing what they still hold.
     */
    public static int room(ServerPlayer player, ItemStack goods) {
        // At least 1, so an item with stack size 0 still counts one per empty slot.
        int max = Math.max(1, goods.getMaxStackSize());
        long n = 0;
        for (ItemStack s : player.getInventory().items) {
            if (s.isEmpty()) {
                n += max;
            } else if (ItemStack.isSameItemSameComponents(s, goods)) {
                // A slot of the same item counts the space left under the smaller of both stack
                // sizes, e.g. 60 held of 64 gives 4.
                n += Math.max(0, Math.min(max, s.getMaxStackSize()) - s.getCount());
            }
        }
        // The sum is kept in a long and capped, so many empty slots cannot overflow an int.
        return (int) Math.min(Integer.MAX_VALUE, n);
    }

    /**
     * The one buying path.
     *
     * The room is checked before the player is charged, so nobody pays for goods that do not fit.
     */
    public static Result buy(ServerPlayer player, Map<String, String> params) {
        Article a = article(ResourceLocation.tryParse(params.getOrDefault(P_ITEM, "")));
        if (a == null) return Result.refused(Outcome.OFF_SALE, 0, 0);
        int qty = ShopUtil.parseQty(params.get(QTY));
        if (qty < 0) return Result.refused(Outcome.BAD_QTY, 0, 0);
        ItemStack goods = a.stack();
        if (goods.isEmpty()) return Result.refused(Outcome.OFF_SALE, 0, 0);

        int room = room(player, goods);
        // The refusal reports how many would fit as its count. Nothing has been charged yet.
        if (qty > room) return Result.refused(Outcome.NO_ROOM, room, 0);

        long total;
        try {
            // An overflowing total is refused as NO_MONEY, with Long.MAX_VALUE as the reported
            // total, before anything is charged.
            total = Math.multiplyExact(price(a), (long) qty);
        } catch (ArithmeticException overflow) {
            return Result.refused(Outcome.NO_MONEY, 0, Long.MAX_VALUE);
        }
        if (!MoneyBridge.charge(player, total)) {
            return Result.refused(Outcome.NO_MONEY, 0, total);
        }

        int perStack = Math.max(1, goods.getMaxStackSize());
        int left = qty;
        while (left > 0) {
            // Goods are handed over in stacks no bigger than the item's stack size, e.g. 100 of a
            // 64-stack item as 64, then 36.
            ItemStack s = goods.copyWithCount(Math.min(left, perStack));
            left -= s.getCount();
            // whatever still does not fit is dropped at the player
            if (!player.getInventory().add(s) && !s.isEmpty()) player.drop(s, false);
        }
        // The result holds a single piece as its item and the bought quantity in count.
        return new Result(Outcome.OK, goods.copyWithCount(1), qty, total);
    }

    // === Registration ======================================================

    public static void register() {
        try {
            CreateShopSite.register();
        } catch (LinkageError e) {
            Intranet.LOGGER.warn("Intranet: cannot put up the Create website, it may be missing or incomplete ({})", e.toString());
        }
    }
}
