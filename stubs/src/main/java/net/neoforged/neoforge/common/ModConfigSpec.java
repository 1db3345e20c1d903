// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec (values answer their defaults until loaded).
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import net.neoforged.fml.config.IConfigSpec;

import org.jetbrains.annotations.Nullable;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /** A value of the wrong type falls back to its default; a number out of range is clamped. */
    @Override
    public void acceptConfig(@Nullable UnmodifiableConfig config) {
        for (ConfigValue<?> v : values) v.load(config);
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        /** Comments only go into written files, which the stand-in does not write. */
        public Builder comment(String... lines) {
            return this;
        }

        public Builder push(String name) {
            path.addAll(List.of(name.split("\\.")));
            return this;
        }

        public Builder pop() {
            // Popping an empty path throws NoSuchElementException here, where NeoForge throws
            // IllegalArgumentException.
            path.removeLast();
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(pathOf(name), defaultValue));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(pathOf(name), defaultValue, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }

        private List<String> pathOf(String name) {
            List<String> p = new ArrayList<>(path);
            p.addAll(List.of(name.split("\\.")));
            return List.copyOf(p);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public abstract static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private T value;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        @Override
        public T get() {
            // Before any load this returns the default here, while NeoForge's get() throws
            // IllegalStateException.
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            // Kept only in memory here, and the next acceptConfig overwrites it; NeoForge's set
            // writes into the loaded config.
            this.value = value;
        }

        /** The value read from a file as this type, or null when it does not fit. */
        abstract @Nullable T correct(Object raw);

        void load(@Nullable UnmodifiableConfig config) {
            Object raw = config == null ? null : config.get(path);
            T v = raw == null ? null : correct(raw);
            value = v == null ? defaultValue : v;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue);
        }

        @Override
        @Nullable Boolean correct(Object raw) {
            return raw instanceof Boolean b ? b : null;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        @Nullable Double correct(Object raw) {
            return raw instanceof Number n ? Math.clamp(n.doubleValue(), min, max) : null;
        }
    }
}
