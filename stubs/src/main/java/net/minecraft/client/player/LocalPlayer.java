// Stand-in for Minecraft 1.21.1's net.minecraft.client.player.LocalPlayer: the client copy of a ServerPlayer, reading
// position, life, spectator mode, UUID, profile, inventory and hands through to that twin.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Position, life, spectator state, identity, inventory and hands read from the given ServerPlayer,
 * and setItemInHand writes to it, instead of keeping networked client state.
 */
public class LocalPlayer extends Player {
    private final ServerPlayer twin;

    public LocalPlayer(ClientLevel level, ServerPlayer twin) {
        super(level, twin.getGameProfile());
        this.twin = twin;
    }

    @Override
    public double getX() {
        return twin.getX();
    }

    @Override
    public double getY() {
        return twin.getY();
    }

    @Override
    public double getZ() {
        return twin.getZ();
    }

    @Override
    public boolean isAlive() {
        return twin.isAlive();
    }

    @Override
    public boolean isSpectator() {
        return twin.isSpectator();
    }

    @Override
    public UUID getUUID() {
        return twin.getUUID();
    }

    @Override
    public GameProfile getGameProfile() {
        return twin.getGameProfile();
    }

    @Override
    public Inventory getInventory() {
        return twin.getInventory();
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return twin.getItemInHand(hand);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        twin.setItemInHand(hand, stack);
    }
}
