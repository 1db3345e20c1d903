/*
 * Builds the NeoForge config spec for the mod shops under one "shops" section: a boolean per
 * website, a price factor for each tier of each shop, and a minimum price per FE/t for the Create,
 * Modern Industrialization and Solar Flux shops. The static fields are filled in the static block
 * through small helpers that all append to the shared BUILDER, so keys appear in the spec in call
 * order. SPEC is built last, after the section is closed. siteOn lets package code read a site's
 * toggle by the same short key passed to site().
 */
package com.obnerel.intranet.shops;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Mod shops in the Intranet browser (Mekanism, AE2, Create, Modern
 * Industrialization, Solar Flux).
 *
 * <p>Each website appears while its mod and Money are installed and Data Center
 * is not. Data Center has the same shops and keeps them.
 *
 * <p>A price is the own share of the table's price times the factor of the tier,
 * plus the website prices of the sold ingredients. Energy producers cost at least
 * {@code pricePerFE} times their output.
 */
public final class ShopConfig {

    /**
     * Shared by every helper below; it is declared before the static block, so it already exists
     * when the block starts defining values.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /** Mekanism: whether the mekashop.com site appears. */
    public static final ModConfigSpec.BooleanValue MEKANISM_SITE;
    /** Applied Energistics 2: whether the mestore.com site appears. */
    public static final ModConfigSpec.BooleanValue AE2_SITE;
    /** Create: whether the brassandcogs.com site appears. */
    public static final ModConfigSpec.BooleanValue CREATE_SITE;
    /** Modern Industrialization: whether the mi-supply.com site appears. */
    public static final ModConfigSpec.BooleanValue MI_SITE;
    /** Solar Flux Reborn: whether the sunflux.com site appears. */
    public static final ModConfigSpec.BooleanValue SOLARFLUX_SITE;

    /**
     * Mekanism tier factors; with an own share of $10, the elite default of 2.5 gives $25 before
     * the ingredient prices are added.
     */
    public static final ModConfigSpec.DoubleValue MEKANISM_FACTOR_BASIC;
    public static final ModConfigSpec.DoubleValue MEKANISM_FACTOR_ADVANCED;
    public static final ModConfigSpec.DoubleValue MEKANISM_FACTOR_ELITE;
    public static final ModConfigSpec.DoubleValue MEKANISM_FACTOR_ULTIMATE;
    public static final ModConfigSpec.DoubleValue MEKANISM_FACTOR_LATE;

    /**
     * AE2 tier factors, with the same defaults as Mekanism: 1.0, 1.5, 2.5, 8.0 and 15.0.
     */
    public static final ModConfigSpec.DoubleValue AE2_FACTOR_EARLY;
    public static final ModConfigSpec.DoubleValue AE2_FACTOR_NETWORK;
    public static final ModConfigSpec.DoubleValue AE2_FACTOR_ADVANCED;
    public static final ModConfigSpec.DoubleValue AE2_FACTOR_MEGA;
    public static final ModConfigSpec.DoubleValue AE2_FACTOR_ENDGAME;

    /**
     * Create tier factors; here the fourth tier defaults to 3.0 and the top tier to 8.0, not 15.0.
     */
    public static final ModConfigSpec.DoubleValue CREATE_FACTOR_ANDESITE;
    public static final ModConfigSpec.DoubleValue CREATE_FACTOR_BRASS;
    public static final ModConfigSpec.DoubleValue CREATE_FACTOR_TRAINS;
    public static final ModConfigSpec.DoubleValue CREATE_FACTOR_ELECTRIC;
    public static final ModConfigSpec.DoubleValue CREATE_FACTOR_ENDGAME;
    /** Create energy producer: minimum $ per FE/t. */
    public static final ModConfigSpec.DoubleValue CREATE_PRICE_PER_FE;

    /**
     * Modern Industrialization has six tiers, from 1.0 for steam up to 15.0 for quantum.
     */
    public static final ModConfigSpec.DoubleValue MI_FACTOR_STEAM;
    public static final ModConfigSpec.DoubleValue MI_FACTOR_LV;
    public static final ModConfigSpec.DoubleValue MI_FACTOR_MV;
    public static final ModConfigSpec.DoubleValue MI_FACTOR_HV;
    public static final ModConfigSpec.DoubleValue MI_FACTOR_EV;
    public static final ModConfigSpec.DoubleValue MI_FACTOR_QUANTUM;
    /** MI generator: minimum $ per FE/t. */
    public static final ModConfigSpec.DoubleValue MI_PRICE_PER_FE;

    public static final ModConfigSpec.DoubleValue SOLARFLUX_FACTOR_EARLY;
    public static final ModConfigSpec.DoubleValue SOLARFLUX_FACTOR_MID;
    public static final ModConfigSpec.DoubleValue SOLARFLUX_FACTOR_LATE;
    public static final ModConfigSpec.DoubleValue SOLARFLUX_FACTOR_ENDGAME;
    /**
     * With the default of 35.0, a panel putting out 100 FE/t costs at least 35.0 x 100 = 3,500
     * dollars; 0 turns this floor off.
     */
    public static final ModConfigSpec.DoubleValue SOLARFLUX_PRICE_PER_FE;

    /**
     * Assigned only at the end of the static block, so it contains every value defined before it.
     */
    public static final ModConfigSpec SPEC;

    static {
        // The comment attaches to the "shops" section opened by push, and every key defined until
        // the pop below lands inside it.
        BUILDER.comment(
                "Mod shops in the Intranet browser (Mekanism, AE2, Create, Modern Industrialization, Solar Flux).",
                "Each website exists only while its mod and Money are installed and Data Center is not",
                "(Data Center has the same shops and keeps them). Price = own share of the table x tier factor",
                "+ the website prices of the sold ingredients, so nothing costs less than its parts.")
                .push("shops");

        // The first argument must match the keys in siteOn, or that site's toggle can never be
        // read there.
        MEKANISM_SITE = site("mekanism", "Mekanism (mekashop.com)");
        AE2_SITE = site("ae2", "Applied Energistics 2 (mestore.com)");
        CREATE_SITE = site("create", "Create and add-ons (brassandcogs.com)");
        MI_SITE = site("mi", "Modern Industrialization (mi-supply.com)");
        SOLARFLUX_SITE = site("solarflux", "Solar Flux Reborn (sunflux.com)");

        // Keys are used exactly as given; the defaults rise with the tier, starting at 1.0 for the
        // first tier.
        MEKANISM_FACTOR_BASIC = factor("mekanismFactorBasic", 1.0);
        MEKANISM_FACTOR_ADVANCED = factor("mekanismFactorAdvanced", 1.5);
        MEKANISM_FACTOR_ELITE = factor("mekanismFactorElite", 2.5);
        MEKANISM_FACTOR_ULTIMATE = factor("mekanismFactorUltimate", 8.0);
        MEKANISM_FACTOR_LATE = factor("mekanismFactorLate", 15.0);

        AE2_FACTOR_EARLY = factor("ae2FactorEarly", 1.0);
        AE2_FACTOR_NETWORK = factor("ae2FactorNetwork", 1.5);
        AE2_FACTOR_ADVANCED = factor("ae2FactorAdvanced", 2.5);
        AE2_FACTOR_MEGA = factor("ae2FactorMega", 8.0);
        AE2_FACTOR_ENDGAME = factor("ae2FactorEndgame", 15.0);

        CREATE_FACTOR_ANDESITE = factor("createFactorAndesite", 1.0);
        CREATE_FACTOR_BRASS = factor("createFactorBrass", 1.5);
        CREATE_FACTOR_TRAINS = factor("createFactorTrains", 2.5);
        CREATE_FACTOR_ELECTRIC = factor("createFactorElectric", 3.0);
        CREATE_FACTOR_ENDGAME = factor("createFactorEndgame", 8.0);
        CREATE_PRICE_PER_FE = perFe("createPricePerFE",
                "Create: minimum price of an energy producer in $ per FE/t of its output (0 = off).");

        MI_FACTOR_STEAM = factor("miFactorSteam", 1.0);
        MI_FACTOR_LV = factor("miFactorLv", 1.5);
        MI_FACTOR_MV = factor("miFactorMv", 2.5);
        MI_FACTOR_HV = factor("miFactorHv", 4.0);
        MI_FACTOR_EV = factor("miFactorEv", 8.0);
        MI_FACTOR_QUANTUM = factor("miFactorQuantum", 15.0);
        MI_PRICE_PER_FE = perFe("miPricePerFE",
                "Modern Industrialization: minimum price of a generator in $ per FE/t of its output (0 = off).");

        SOLARFLUX_FACTOR_EARLY = factor("solarfluxFactorEarly", 1.0);
        SOLARFLUX_FACTOR_MID = factor("solarfluxFactorMid", 1.5);
        SOLARFLUX_FACTOR_LATE = factor("solarfluxFactorLate", 2.5);
        SOLARFLUX_FACTOR_ENDGAME = factor("solarfluxFactorEndgame", 8.0);
        SOLARFLUX_PRICE_PER_FE = perFe("solarfluxPricePerFE",
                "Solar Flux: minimum price of a solar panel in $ per FE/t of its full output (0 = off).");

        // Closes the section opened by push before the spec is built.
        BUILDER.pop();
        SPEC = BUILDER.build();
    }

    /**
     * Only static members, so no instances are made.
     */
    private ShopConfig() {
    }

    /**
     * The stored key gets "Site" appended, so "ae2" becomes "ae2Site"; every site defaults to on.
     */
    private static ModConfigSpec.BooleanValue site(String key, String what) {
        return BUILDER.comment("Whether the website for " + what + " exists.").define(key + "Site", true);
    }

    /**
     * Every factor shares the same comment and a range of 0.01 to 1000, so a factor can never be
     * zero or negative.
     */
    private static ModConfigSpec.DoubleValue factor(String key, double def) {
        return BUILDER.comment("Price factor of this tier.").defineInRange(key, def, 0.01, 1000.0);
    }

    /**
     * All three per-FE floors default to 35.0; the lower bound of 0.0 is what allows the floor to
     * be switched off.
     */
    private static ModConfigSpec.DoubleValue perFe(String key, String comment) {
        return BUILDER.comment(comment).defineInRange(key, 35.0, 0.0, 1_000_000.0);
    }

    /**
     * Package-private lookup from a short site key to its toggle, reading the current value on
     * each call.
     */
    static boolean siteOn(String site) {
        var v = switch (site) {
            case "mekanism" -> MEKANISM_SITE;
            case "ae2" -> AE2_SITE;
            case "create" -> CREATE_SITE;
            case "mi" -> MI_SITE;
            case "solarflux" -> SOLARFLUX_SITE;
            default -> null;
        };
        // An unknown key maps to null and yields false instead of throwing.
        return v != null && v.get();
    }
}
