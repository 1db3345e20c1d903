/*
 * Builds a snapshot of the weather at the player's block from the client level, or returns null
 * when no level or player is loaded. The biome there supplies precipitation, base temperature,
 * downfall and a localized name. The hour comes from the day ticks, and the sky comes from
 * WeatherModel unless the dimension has fixed time or no skylight. Temperature follows from the
 * chosen sky, so the sky is picked first. skyName and isDay only read the stored fields.
 */
package com.obnerel.intranet.client.apps;

import com.obnerel.intranet.apps.WeatherModel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/**
 * The live weather snapshot the weather apps draw: sky, temperature and the player's biome.
 */
public record WeatherNow(
        int temp, WeatherModel.Sky sky, String biome, boolean canRain, boolean snow,
        float downfall, int hour, long day, long seed, boolean noSky,
        int height, int moon) {

    public static WeatherNow read(Minecraft mc) {
        if (mc.level == null || mc.player == null) return null;
        ClientLevel level = mc.level;
        BlockPos pos = mc.player.blockPosition();

        Holder<Biome> holder = level.getBiome(pos);
        Biome biome = holder.value();
        Biome.Precipitation precipitation = biome.getPrecipitationAt(pos);
        boolean canRain = precipitation != Biome.Precipitation.NONE;
        boolean snow = precipitation == Biome.Precipitation.SNOW;
        // Each hour is 1000 ticks and the result wraps at 24, so 25000 ticks gives hour 1.
        int hour = (int) (AppKit.dayTicks(mc) / 1000L)
                % 24;
        // no clock / no sky view (Nether/End) → no outside weather
        boolean noSky = level.dimensionType().hasFixedTime()
                || !level.dimensionType().hasSkyLight();
        WeatherModel.Sky sky = noSky ? WeatherModel.Sky.CLOUDY
                : WeatherModel.now(level.isRaining(), level.isThundering(),
                        canRain, snow, WeatherModel.day(hour));
        int temp = WeatherModel.temperature(
                biome.getBaseTemperature(), sky.wet());
        String key = holder.unwrapKey()
                .map(k -> k.location().toLanguageKey("biome"))
                .orElse("");
        // An unkeyed biome, or a key with no translation, falls back to the generic unknown-biome
        // label.
        String name = !key.isEmpty() && I18n.exists(key)
                ? I18n.get(key)
                : I18n.get("intranet.weather.unknown_biome");
        // The seed depends only on the biome key and the dimension, so it stays stable while the
        // player stays in the same biome.
        long seed = (long) key.hashCode() * 31L
                + level.dimension().location().hashCode();
        // Rain is reported only where there is a sky, but snow still reflects the biome.
        boolean rainy = canRain && !noSky;
        return new WeatherNow(temp, sky, name, rainy, snow,
                biome.getModifiedClimateSettings().downfall(), hour,
                AppKit.gameDay(mc), seed, noSky,
                pos.getY(), level.getMoonPhase());
    }

    public String skyName() {
        return noSky ? I18n.get("intranet.weather.nosky")
                : I18n.get("intranet.os.weather." + sky.key());
    }

    /** Daylight — no sky, no day. */
    public boolean isDay() {
        return !noSky && WeatherModel.day(hour);
    }
}
