package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Minecraft's CompoundTag: named tags in a map. */
public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public int getId() {
        return TAG_COMPOUND;
    }

    public Tag get(final String key) {
        return tags.get(key);
    }

    public void put(final String key, final Tag value) {
        tags.put(key, value);
    }

    public void putString(final String key, final String value) {
        put(key, new StringTag(value));
    }

    public void remove(final String key) {
        tags.remove(key);
    }

    public boolean contains(final String key, final int type) {
        final Tag tag = tags.get(key);
        return tag != null && tag.getId() == type;
    }

    /** "" when the key is missing or holds no string. */
    public String getString(final String key) {
        return tags.get(key) instanceof StringTag string ? string.value() : "";
    }

    /** The list under the key when it holds elements of the type (or none); else a new empty list. */
    public ListTag getList(final String key, final int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.get(0).getId() == elementType)) {
            return list;
        }
        return new ListTag();
    }
}
