// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.Level (real: settable blocks, time, weather).
package net.minecraft.world.level;

import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    /** The biome everywhere unless the host sets another: minecraft:plains (0.8 degrees, downfall 0.4, rain). */
    public static final Holder<Biome> PLAINS = new Holder.Reference<>(
            ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("plains")),
            new Biome(new Biome.ClimateSettings(true, 0.8F, Biome.TemperatureModifier.NONE, 0.4F)));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    private final Set<BlockPos> unloaded = ConcurrentHashMap.newKeySet();
    private volatile DimensionType dimensionType = new DimensionType(OptionalLong.empty(), true);
    private volatile Holder<Biome> biome = PLAINS;
    private volatile long dayTime;
    private volatile long gameTime;
    private volatile boolean raining;
    private volatile boolean thundering;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** Null unless this is a server level. */
    public MinecraftServer getServer() {
        // Always null, even for a server level, where Minecraft returns its server.
        return null;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }

    /** Every position is loaded unless the host unloads it with {@link #setLoaded}. */
    public boolean isLoaded(BlockPos pos) {
        // Minecraft also counts positions outside the world bounds and in chunks that are not
        // loaded as not loaded; here only setLoaded counts.
        return !unloaded.contains(pos);
    }

    /** Host hook. */
    public void setLoaded(BlockPos pos, boolean loaded) {
        if (loaded) {
            unloaded.remove(pos);
        } else {
            unloaded.add(pos.immutable());
        }
    }

    /** Air where nothing was set. */
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        // No neighbour, light or client updates happen, and it always returns true; Minecraft
        // returns false outside the world.
        if (state.is(Blocks.AIR)) {
            blocks.remove(pos);
        } else {
            blocks.put(pos.immutable(), state);
        }
        return true;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** MC's rule: the day count modulo 8, 0 being full moon. */
    public int getMoonPhase() {
        return (int) (getDayTime() / 24000L % 8L + 8L) % 8;
    }

    public boolean isRaining() {
        return raining;
    }

    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    /** Host hook (MC sets the thunder level through the level data). */
    public void setThundering(boolean thundering) {
        // Independent of raining here, while Minecraft scales thunder by the rain level and has
        // none without sky light or under a ceiling.
        this.thundering = thundering;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    /** Host hook. */
    public void setDimensionType(DimensionType dimensionType) {
        this.dimensionType = dimensionType;
    }

    /** The same biome at every position. */
    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    /** Host hook: the biome for every position. */
    public void setBiome(Holder<Biome> biome) {
        this.biome = biome;
    }
}
