package com.obnerel.intranet.compat;

import com.obnerel.intranet.Intranet;
import com.obnerel.money.api.MoneyAPI;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;

/** The only compile reference to Money. Optional: without the mod, the
 * shops are off. */
public final class MoneyBridge {

    private static final String MOD = "money";
    /** The source named on charges. */
    public static final String SINK = "intranet:shop";
    /** One broken compat call means one log line, not one per frame. */
    private static volatile boolean broken;

    private MoneyBridge() {
    }

    public static boolean present() {
        // ModList.get() can be null before mod loading has set it up, which reads as absent.
        return !broken && ModList.get() != null && ModList.get().isLoaded(MOD);
    }

    /** A player's balance, 0 without the mod. */
    public static long balance(Player player) {
        if (!present() || player == null) {
            return 0;
        }
        try {
            return Api.balance(player);
        } catch (LinkageError e) {
            fail(e);
            return 0;
        }
    }

    /** Takes {@code cents} from the player's account, false for a negative
     * amount, a missing mod or an API that cannot be linked (broken flag flips). */
    public static boolean charge(ServerPlayer player, long cents) {
        // A zero amount passes through to the API; only negative amounts are rejected here.
        if (cents < 0 || !present() || player == null) {
            return false;
        }
        try {
            return Api.charge(player, cents);
        } catch (LinkageError e) {
            fail(e);
            return false;
        }
    }

    /** Gives {@code cents} back to the player's account; does nothing
     * without the mod or for amounts that are not positive. */
    public static void refund(ServerPlayer player, long cents) {
        if (!present() || cents <= 0) {
            return;
        }
        try {
            Api.refund(player, cents);
        } catch (LinkageError e) {
            fail(e);
        }
    }

    private static void fail(LinkageError e) {
        broken = true;
        Intranet.LOGGER.warn("Intranet: Money not usable, the mod shops are off", e);
    }

    /** Money API types only ever load here, call sites check
     * {@code present()} first. {@code LinkageError} is caught against an
     * API break. */
    private static final class Api {
        static long balance(Player player) {
            return MoneyAPI.balance(player);
        }

        static boolean charge(ServerPlayer player, long cents) {
            // Only the success flag of the charge result is passed on.
            return MoneyAPI.charge(player, cents, SINK).success();
        }

        static void refund(ServerPlayer player, long cents) {
            MoneyAPI.refund(player.getServer(), MoneyAPI.accountOf(player), cents);
        }
    }
}
