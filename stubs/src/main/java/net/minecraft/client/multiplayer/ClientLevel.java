// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientLevel: a view of a ServerLevel whose getters
// read the server level's state through (the host sets time, weather, blocks and biome on the ServerLevel).
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Each getter reads the given ServerLevel at call time, so changes there show at once, where
 * Minecraft's ClientLevel keeps its own state fed by packets.
 */
public class ClientLevel extends Level {
    private final ServerLevel source;

    public ClientLevel(ServerLevel source) {
        super(source.dimension(), true);
        this.source = source;
    }

    @Override
    public RegistryAccess registryAccess() {
        return source.registryAccess();
    }

    @Override
    public boolean isLoaded(BlockPos pos) {
        return source.isLoaded(pos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return source.getBlockState(pos);
    }

    @Override
    public long getDayTime() {
        return source.getDayTime();
    }

    @Override
    public long getGameTime() {
        return source.getGameTime();
    }

    @Override
    public boolean isRaining() {
        return source.isRaining();
    }

    @Override
    public boolean isThundering() {
        return source.isThundering();
    }

    @Override
    public DimensionType dimensionType() {
        return source.dimensionType();
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return source.getBiome(pos);
    }
}
