package com.obnerel.intranet.shops;

import com.obnerel.intranet.Intranet;
import com.obnerel.intranet.compat.MoneyBridge;

import net.neoforged.fml.ModList;

/**
 * Registers the mod shops of the Intranet browser.
 *
 * <p>A site only exists while its mod and Money are installed and Data Center is
 * not. Data Center has the same shops and keeps them, so the Intranet withdraws.
 */
public final class Shops {

    /** Data Center mod id; the same shops, so the Intranet pulls back with it. */
    public static final String DATACENTER = "datacenter";

    private Shops() {
    }

    /** Whether a mod is installed. */
    private static boolean loaded(String modId) {
        // A null ModList counts as not installed.
        return ModList.get() != null && ModList.get().isLoaded(modId);
    }

    /** Whether Data Center runs the mod shops (and the Intranet withdraws). */
    public static boolean dataCenterPresent() {
        return loaded(DATACENTER);
    }

    /** Whether the mod shops run at all: no Data Center, and Money present. */
    public static boolean active() {
        return !dataCenterPresent() && MoneyBridge.present();
    }

    /** Whether a single website should be in the address bar. */
    public static boolean open(String site) {
        return active() && ShopConfig.siteOn(site);
    }

    /** Registers the sites for the mods that are present. */
    public static void register() {
        // Data Center is checked first, so its message is the one logged even when Money is also
        // missing.
        if (dataCenterPresent()) {
            // Data Center has the same shops and keeps them; Intranet steps back.
            Intranet.LOGGER.info("Intranet: Data Center is installed, it runs the mod shops itself");
            return;
        }
        if (!MoneyBridge.present()) {
            Intranet.LOGGER.info("Intranet: Money is not installed, no mod shops");
            return;
        }
        // Mod ids here differ from the site keys in ShopConfig: modern_industrialization registers
        // the "mi" site. The site toggles are not read here, because open() applies them.
        if (loaded("mekanism")) MekanismShop.register();
        if (loaded("ae2")) Ae2Shop.register();
        if (loaded("create")) CreateShop.register();
        if (loaded("modern_industrialization")) MiShop.register();
        if (loaded("solarflux")) SolarfluxShop.register();
    }
}
