package net.minecraft.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * Stand-in for Minecraft's registries: entries by id, and the tags that the host binds from data,
 * as a data pack would.
 */
public class Registry<T> {
    private final Map<ResourceLocation, T> byId = new HashMap<>();
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    public static <T, V extends T> V register(final Registry<T> registry, final ResourceLocation id, final V value) {
        if (registry.byId.putIfAbsent(id, value) != null) {
            throw new IllegalStateException("Duplicate registration of " + id);
        }
        registry.ids.put(value, id);
        return value;
    }

    public Optional<T> getOptional(final ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    public ResourceLocation getKey(final T value) {
        return ids.get(value);
    }

    /** Replaces the tag's entries; a tag never bound has none. */
    public void bindTag(final TagKey<T> tag, final Collection<? extends T> values) {
        tags.put(tag, new HashSet<>(values));
    }

    public boolean isInTag(final T value, final TagKey<T> tag) {
        return tags.getOrDefault(tag, Set.of()).contains(value);
    }
}
