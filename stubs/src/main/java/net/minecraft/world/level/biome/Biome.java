// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.biome.Biome (climate only).
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public final class Biome {
    private final ClimateSettings climateSettings;

    public Biome(ClimateSettings climateSettings) {
        this.climateSettings = climateSettings;
    }

    /**
     * NONE without precipitation, else SNOW below MC's snow temperature (0.15), else RAIN. Unlike
     * MC, the temperature does not drop with height.
     */
    public Precipitation getPrecipitationAt(BlockPos pos) {
        if (!climateSettings.hasPrecipitation()) {
            return Precipitation.NONE;
        }
        // The FROZEN temperature modifier has no effect here, while Minecraft lets it lower the
        // temperature at some positions.
        return getBaseTemperature() < 0.15F ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public float getBaseTemperature() {
        return climateSettings.temperature();
    }

    /** NeoForge's patch; no biome modifiers here, so the biome's own settings. */
    public ClimateSettings getModifiedClimateSettings() {
        return climateSettings;
    }

    public enum Precipitation {
        NONE, RAIN, SNOW
    }

    public enum TemperatureModifier {
        NONE, FROZEN
    }

    public record ClimateSettings(boolean hasPrecipitation, float temperature,
            TemperatureModifier temperatureModifier, float downfall) {
    }
}
