package com.obnerel.intranet.web;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;

/**
 * The shops' domains, mapped to the page namespace each shop is known by.
 *
 * <p>A table sent with {@link #sync} takes the place of the registered one
 * until it is cleared again; {@link #register} stays open either way.
 */
public final class Domains {

    /** The home page's domain. */
    public static final String HOME = "intranet.home";

    /** How many domains there may be. */
    public static final int MAX_DOMAINS = 256;

    /** The longest domain or namespace accepted. */
    public static final int MAX_LENGTH = 64;

    /** Hostnames: lower-case labels separated by dots, at least two of them. */
    private static final Pattern DOMAIN = Pattern.compile("[a-z0-9\\-]+(\\.[a-z0-9\\-]+)+");

    /** domain to namespace, in registration order. */
    private static final Map<String, String> REGISTERED = new LinkedHashMap<>();

    /**
     * The table sent for the running world, if any. Null means the registered
     * table applies.
     */
    private static Map<String, String> synced;

    /**
     * Readers take these snapshots without the lock. rebuild swaps in fresh immutable copies, so a
     * lookup sees either the old table or the new one, never a half-changed one.
     */
    private static volatile Map<String, String> byDomain = Map.of();
    /**
     * When several domains share a namespace, the one last in table order wins here. So domain()
     * answers with the most recently registered of them.
     */
    private static volatile Map<String, String> byNamespace = Map.of();

    /** Further built-in domains, as domain and namespace pairs in a row. */
    static final String[] HIDDEN = {
            "voidbank.net", "voidbank",
            "moocorp-labs.net", "moocorp",
            "the-second-island.net", "secondisland",
            "hamsterhash.net", "hamsterhash",
            "quietledger.org", "quietledger",
    };

    private Domains() {
    }

    /** The built-in domains. */
    static {
        put(HOME, "intranet");
        put("dcparts.com", "datacenter");
        put("dcblueprints.com", "bauplaene");
        put("mekashop.com", "mekanism");
        put("mestore.com", "ae2");
        put("brassandcogs.com", "create");
        put("mi-supply.com", "mi");
        put("sunflux.com", "solarflux");
        put("pebblebank.com", "bank");
        put("cardbazaar.com", "kartenmarkt");
        put("chronohaus.com", "chronohaus");
        for (int i = 0; i < HIDDEN.length; i += 2) {
            put(HIDDEN[i], HIDDEN[i + 1]);
        }
        // Without this, lookups would find nothing until the first register or sync.
        rebuild();
    }

    private static void put(String domain, String namespace) {
        // Reinsert at the end, so the most recent registration comes last.
        REGISTERED.remove(domain);
        REGISTERED.put(domain, namespace);
    }

    /** Drop leading www-parts, surrounding blanks and the case. */
    public static String normalize(String domain) {
        String d = domain.trim().toLowerCase(Locale.ROOT);
        while (d.startsWith("www.")) {
            d = d.substring(4);
        }
        return d;
    }

    /** Whether the text fits the form of a domain name. */
    public static boolean valid(String domain) {
        return domain.length() <= MAX_LENGTH && DOMAIN.matcher(domain).matches();
    }

    /** Add a domain for a shop, or change where an existing one points. */
    public static synchronized void register(String domain, String namespace) {
        String d = normalize(Objects.requireNonNull(domain, "domain"));
        Objects.requireNonNull(namespace, "namespace");
        if (!valid(d)) {
            throw new IllegalArgumentException("Intranet: not a domain: " + domain);
        }
        if (namespace.length() > MAX_LENGTH
                || !ResourceLocation.isValidNamespace(namespace)) {
            throw new IllegalArgumentException("Intranet: not a namespace: " + namespace);
        }
        // Changing where an existing domain points never counts against the limit.
        if (!REGISTERED.containsKey(d) && REGISTERED.size() >= MAX_DOMAINS) {
            throw new IllegalStateException(
                    "Intranet: more than " + MAX_DOMAINS + " domains");
        }
        put(d, namespace);
        rebuild();
    }

    /** Every registered domain, in registration order. */
    public static synchronized Map<String, String> registered() {
        return new LinkedHashMap<>(REGISTERED);
    }

    /**
     * Install a table in place of the registered one, or take it away with
     * null so the registered table stands again. Invalid entries are dropped.
     */
    public static synchronized void sync(Map<String, String> table) {
        if (table == null) {
            synced = null;
        } else {
            Map<String, String> clean = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : table.entrySet()) {
                String d = normalize(e.getKey());
                if (valid(d)
                        && ResourceLocation.isValidNamespace(e.getValue())
                        && clean.size() < MAX_DOMAINS) {
                    // As in put, a key repeated after normalization moves to the end, and its last
                    // value wins.
                    clean.remove(d);
                    clean.put(d, e.getValue());
                }
            }
            synced = clean;
        }
        rebuild();
    }

    private static void rebuild() {
        // While a synced table is set, registrations still go into REGISTERED. They stay invisible
        // to lookups until sync(null).
        Map<String, String> table = synced != null ? synced : REGISTERED;
        Map<String, String> ns = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : table.entrySet()) {
            ns.put(e.getValue(), e.getKey());
        }
        byDomain = Map.copyOf(table);
        byNamespace = Map.copyOf(ns);
    }

    /** The namespace behind the domain, regardless of case or www-part; null if none is. */
    public static String namespace(String domain) {
        return byDomain.get(normalize(domain));
    }

    /** The domain a namespace is reached under; null if it has none. */
    public static String domain(String namespace) {
        return byNamespace.get(namespace);
    }

    /** How many distinct domains are known. */
    public static int count() {
        return byDomain.size();
    }
}
