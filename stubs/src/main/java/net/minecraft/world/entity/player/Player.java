// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.player.Player (hands from the inventory; drops recorded).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    /** Host view: every stack drop() threw, in order. */
    public final List<ItemEntity> dropped = new ArrayList<>();
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private boolean spectator;

    protected Player(Level level, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public boolean isSpectator() {
        return spectator;
    }

    /** Host hook: switches spectator mode. */
    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getInventory().getSelected() : getInventory().offhand.get(0);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            getInventory().items.set(getInventory().selected, stack);
        } else {
            getInventory().offhand.set(0, stack);
        }
    }

    /** Throws the stack (the stack itself, not a copy) at the player's feet; null for an empty stack. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) {
            return null;
        }
        // Minecraft spawns the entity at eye height less 0.3 with throw motion and a pickup delay;
        // here it sits still at the feet and is only recorded in dropped.
        ItemEntity entity = new ItemEntity(level(), getX(), getY(), getZ(), stack);
        dropped.add(entity);
        return entity;
    }
}
