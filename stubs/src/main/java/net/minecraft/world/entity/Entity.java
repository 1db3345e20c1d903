// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.Entity (real: position, distance; getters overridable).
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;

    protected Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(getX(), getY(), getZ());
    }

    public double distanceToSqr(Vec3 v) {
        double dx = getX() - v.x;
        double dy = getY() - v.y;
        double dz = getZ() - v.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean isAlive() {
        // Always true here, while MC's Entity stays alive until it is removed.
        return true;
    }

    public boolean isSpectator() {
        return false;
    }

    /** The level's server; null on a client level. */
    public MinecraftServer getServer() {
        return level().getServer();
    }
}
