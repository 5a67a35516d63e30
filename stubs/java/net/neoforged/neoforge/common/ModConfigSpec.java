// Stand-in for NeoForge's ModConfigSpec: a typed description of a TOML config (sections, comments, defaults,
// ranges, enums, lists) over a night-config CommentedConfig, with correction of invalid or unknown entries.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final Map<List<String>, ValueSpec> values;
    private final Map<List<String>, String> sectionComments;
    private IConfigSpec.ILoadedConfig loadedConfig;

    private ModConfigSpec(Map<List<String>, ValueSpec> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    @Override public boolean isCorrect(UnmodifiableCommentedConfig config) {
        return corrections(config, null) == 0;
    }

    @Override public void correct(CommentedConfig config) {
        corrections(config, config);
        sectionComments.forEach(config::setComment);
        values.forEach((path, spec) -> { if (spec.comment != null) config.setComment(path, spec.comment); });
    }

    /** Counts what is wrong; when target is given, fixes it there. */
    private int corrections(UnmodifiableConfig config, Config target) {
        int count = 0;
        for (Map.Entry<List<String>, ValueSpec> entry : values.entrySet()) {
            Object value = config.get(entry.getKey());
            Object corrected = entry.getValue().correct(value);
            if (corrected != value) {
                count++;
                if (target != null) target.set(entry.getKey(), corrected);
            }
        }
        return count + removeUnknown(config, target, List.of());
    }

    private int removeUnknown(UnmodifiableConfig config, Config target, List<String> prefix) {
        int count = 0;
        for (UnmodifiableConfig.Entry entry : new ArrayList<>(config.entrySet())) {
            List<String> path = new ArrayList<>(prefix);
            path.add(entry.getKey());
            if (values.containsKey(path)) continue;
            if (entry.getValue() instanceof UnmodifiableConfig section && isSection(path)) {
                count += removeUnknown(section, target == null ? null : target.get(List.of(entry.getKey())), path);
                continue;
            }
            count++;
            if (target != null) target.remove(List.of(entry.getKey()));
        }
        return count;
    }

    private boolean isSection(List<String> path) {
        for (List<String> key : values.keySet()) {
            if (key.size() > path.size() && key.subList(0, path.size()).equals(path)) return true;
        }
        return false;
    }

    @Override public void acceptConfig(IConfigSpec.ILoadedConfig config) {
        this.loadedConfig = config;
        afterReload();
    }

    /** Drops the cached values so the getters read the config again. */
    public void afterReload() {
        values.values().forEach(spec -> spec.owner.clearCache());
    }

    public void save() {
        if (loadedConfig == null) throw new IllegalStateException("Cannot save config value before config is loaded");
        loadedConfig.save();
    }

    private CommentedConfig config() {
        if (loadedConfig == null) throw new IllegalStateException("Cannot get config value before config is loaded");
        return loadedConfig.config();
    }

    private static final class ValueSpec {
        final Object defaultValue;
        final Predicate<Object> valid;
        final Function<Object, Object> fix;
        final String comment;
        ConfigValue<?> owner;

        ValueSpec(Object defaultValue, Predicate<Object> valid, Function<Object, Object> fix, String comment) {
            this.defaultValue = defaultValue;
            this.valid = valid;
            this.fix = fix;
            this.comment = comment;
        }

        /** The same object when valid, else the corrected value. */
        Object correct(Object value) {
            if (value != null && valid.test(value)) return value;
            if (value == null) return defaultValue;
            Object fixed = fix.apply(value);
            return fixed != null && valid.test(fixed) ? fixed : defaultValue;
        }
    }

    public static class Builder {
        private final Map<List<String>, ValueSpec> values = new LinkedHashMap<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String pendingComment;

        public Builder comment(String... lines) {
            pendingComment = String.join("\n", lines);
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(List.of(path.split("\\.")));
            if (pendingComment != null) sectionComments.put(List.copyOf(currentPath), pendingComment);
            pendingComment = null;
            return this;
        }

        public Builder pop() { return pop(1); }

        public Builder pop(int count) {
            for (int i = 0; i < count; i++) currentPath.removeLast();
            return this;
        }

        private <T, V extends ConfigValue<T>> V add(String name, Object defaultValue, Predicate<Object> valid,
                Function<Object, Object> fix, Function<List<String>, V> make) {
            List<String> path = new ArrayList<>(currentPath);
            path.addAll(List.of(name.split("\\.")));
            path = List.copyOf(path);
            ValueSpec spec = new ValueSpec(defaultValue, valid, fix, pendingComment);
            pendingComment = null;
            values.put(path, spec);
            V value = make.apply(path);
            spec.owner = value;
            return value;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, defaultValue, v -> v instanceof Boolean, v -> null, p -> new BooleanValue(this, p, defaultValue));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(path, defaultValue, validator, v -> null, p -> new ConfigValue<>(this, p, defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(path, defaultValue, v -> v instanceof Integer i && i >= min && i <= max,
                    v -> v instanceof Number n ? (int) Math.max(min, Math.min(max, n.longValue())) : null,
                    p -> new IntValue(this, p, defaultValue));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(path, defaultValue, v -> v instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max,
                    v -> v instanceof Number n ? Math.max(min, Math.min(max, n.doubleValue())) : null,
                    p -> new DoubleValue(this, p, defaultValue));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String path, E defaultValue) {
            Class<E> type = defaultValue.getDeclaringClass();
            return add(path, defaultValue, v -> EnumValue.parse(type, v) != null, v -> null,
                    p -> new EnumValue<>(this, p, defaultValue, type));
        }

        /**
         * newElementSupplier is ignored here, while NeoForge keeps it so its config screen can
         * make a new element when one is added to the list.
         */
        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return add(path, defaultValue, v -> v instanceof List<?> list && list.stream().allMatch(elementValidator),
                    v -> v instanceof List<?> list ? new ArrayList<>(list.stream().filter(elementValidator).toList()) : null,
                    p -> new ConfigValue<>(this, p, defaultValue));
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(Map.copyOf(values), Map.copyOf(sectionComments));
            values.values().forEach(v -> v.owner.spec = spec);
            return spec;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        ModConfigSpec spec;
        private T cached;

        ConfigValue(Builder builder, List<String> path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        public T getDefault() { return defaultValue; }

        @Override public T get() {
            if (cached == null) {
                Object raw = spec.config().get(path);
                cached = raw == null ? defaultValue : convert(raw);
            }
            return cached;
        }

        @SuppressWarnings("unchecked")
        protected T convert(Object raw) { return (T) raw; }

        protected Object store(T value) { return value; }

        public void set(T value) {
            spec.config().set(path, store(value));
            cached = value;
        }

        public void clearCache() { cached = null; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder builder, List<String> path, boolean defaultValue) { super(builder, path, defaultValue); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Builder builder, List<String> path, int defaultValue) { super(builder, path, defaultValue); }

        @Override protected Integer convert(Object raw) { return ((Number) raw).intValue(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(Builder builder, List<String> path, double defaultValue) { super(builder, path, defaultValue); }

        @Override protected Double convert(Object raw) { return ((Number) raw).doubleValue(); }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(Builder builder, List<String> path, T defaultValue, Class<T> type) {
            super(builder, path, defaultValue);
            this.type = type;
        }

        static <T extends Enum<T>> T parse(Class<T> type, Object raw) {
            if (type.isInstance(raw)) return type.cast(raw);
            if (!(raw instanceof String name)) return null;
            for (T constant : type.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(name.trim())) return constant;
            }
            return null;
        }

        @Override protected T convert(Object raw) {
            T parsed = parse(type, raw);
            return parsed != null ? parsed : getDefault();
        }

        @Override protected Object store(T value) { return value.name(); }
    }
}
