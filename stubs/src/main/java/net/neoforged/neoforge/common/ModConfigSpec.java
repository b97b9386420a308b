package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Stand-in for NeoForge's ModConfigSpec: values defined on a builder under pushed sections, each
 * read from a loaded config file; a missing key, a value of the wrong kind or a value out of its
 * range reads as the default.
 */
public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(final List<ConfigValue<?>> values) {
        this.values = values;
    }

    /** Loads every value from the given config; null (no file) gives every value its default. */
    public void acceptConfig(final UnmodifiableConfig config) {
        for (final ConfigValue<?> value : values) {
            value.load(config);
        }
    }

    public static final class Builder {
        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public Builder push(final String name) {
            section.add(name);
            return this;
        }

        public Builder pop() {
            section.remove(section.size() - 1);
            return this;
        }

        /** The stand-in writes no config file, so comments are not kept. */
        public Builder comment(final String comment) {
            return this;
        }

        public IntValue defineInRange(final String name, final int defaultValue, final int min, final int max) {
            return add(new IntValue(path(name), defaultValue, raw -> raw instanceof Integer || raw instanceof Long
                    ? inRange(((Number) raw).longValue(), min, max) ? ((Number) raw).intValue() : null
                    : null));
        }

        public DoubleValue defineInRange(final String name, final double defaultValue, final double min, final double max) {
            return add(new DoubleValue(path(name), defaultValue, raw -> raw instanceof Number number
                    && number.doubleValue() >= min && number.doubleValue() <= max ? number.doubleValue() : null));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }

        private List<String> path(final String name) {
            final List<String> path = new ArrayList<>(section);
            path.add(name);
            return path;
        }

        private <V extends ConfigValue<?>> V add(final V value) {
            values.add(value);
            return value;
        }

        private static boolean inRange(final long value, final int min, final int max) {
            return value >= min && value <= max;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        /** Gives the accepted value, or null where the raw value is of the wrong kind or out of range. */
        private final Function<Object, T> reader;
        private T value;

        ConfigValue(final List<String> path, final T defaultValue, final Function<Object, T> reader) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.reader = reader;
            this.value = defaultValue;
        }

        public T get() {
            return value;
        }

        void load(final UnmodifiableConfig config) {
            final Object raw = config == null ? null : config.get(path);
            final T read = raw == null ? null : reader.apply(raw);
            value = read == null ? defaultValue : read;
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        IntValue(final List<String> path, final int defaultValue, final Function<Object, Integer> reader) {
            super(path, defaultValue, reader);
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> {
        DoubleValue(final List<String> path, final double defaultValue, final Function<Object, Double> reader) {
            super(path, defaultValue, reader);
        }
    }
}
