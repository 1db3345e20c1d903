// Stand-in for the Money mod's com.obnerel.money.api.MoneyAPI: an in-memory ledger in cents per player.
package com.obnerel.money.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** A new account opens with the system property money.start (cents, default 0). */
public final class MoneyAPI {
    private static final Map<UUID, Long> LEDGER = new ConcurrentHashMap<>();

    private MoneyAPI() {
    }

    /** The outcome of a charge; a failed one took nothing. */
    public record Charge(boolean success, long cents, String source) {
    }

    /** A player's account. */
    public record Account(UUID owner) {
    }

    public static long balance(Player player) {
        return balance(player.getUUID());
    }

    /** Takes the amount if the balance covers it. */
    public static Charge charge(ServerPlayer player, long cents, String source) {
        boolean[] ok = new boolean[1];
        LEDGER.compute(player.getUUID(), (id, old) -> {
            long have = old != null ? old : start();
            ok[0] = cents >= 0 && have >= cents;
            return ok[0] ? have - cents : have;
        });
        return new Charge(ok[0], cents, source);
    }

    public static Account accountOf(ServerPlayer player) {
        return new Account(player.getUUID());
    }

    public static void refund(MinecraftServer server, Account account, long cents) {
        LEDGER.merge(account.owner(), start() + cents, (old, added) -> old + cents);
    }

    /** Host hook: a balance by player id. */
    public static long balance(UUID owner) {
        return LEDGER.getOrDefault(owner, start());
    }

    /** Host hook: sets a balance. */
    public static void setBalance(UUID owner, long cents) {
        LEDGER.put(owner, cents);
    }

    private static long start() {
        return Long.getLong("money.start", 0L);
    }
}
