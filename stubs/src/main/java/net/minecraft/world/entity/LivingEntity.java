// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.LivingEntity (health decides isAlive).
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = getMaxHealth();

    protected LivingEntity(Level level) {
        super(level);
    }

    public float getMaxHealth() {
        return 20.0F;
    }

    public float getHealth() {
        return health;
    }

    /** Clamped to 0..max health; 0 makes the entity dead. */
    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    @Override
    public boolean isAlive() {
        return getHealth() > 0.0F;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return ItemStack.EMPTY;
    }

    /**
     * The stack is ignored, so the hand stays empty, while MC puts it in the hand's equipment
     * slot.
     */
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
    }
}
