// Stand-in for Minecraft's CompoundTag: named tags; getters give 0, false or "" for a missing or other tag.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    /** putBoolean. */
    public void m_128379_(String key, boolean value) {
        tags.put(key, new NumericTag(value ? 1 : 0, "b"));
    }

    /** putString. */
    public void m_128359_(String key, String value) {
        tags.put(key, new StringTag(value));
    }

    /** putInt. */
    public void m_128405_(String key, int value) {
        tags.put(key, new NumericTag(value, ""));
    }

    /** put. */
    public Tag m_128365_(String key, Tag tag) {
        return tags.put(key, tag);
    }

    /** contains. */
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    /** getInt. */
    public int m_128451_(String key) {
        return tags.get(key) instanceof NumericTag number ? number.value() : 0;
    }

    /** getBoolean. */
    public boolean m_128471_(String key) {
        return m_128451_(key) != 0;
    }

    /** getString. */
    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag string ? string.value() : "";
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    /** The compound under the key, created when absent. */
    public CompoundTag getOrCreateCompound(String key) {
        if (tags.get(key) instanceof CompoundTag compound) {
            return compound;
        }
        CompoundTag created = new CompoundTag();
        tags.put(key, created);
        return created;
    }

    public Map<String, Tag> entries() {
        return tags;
    }

    @Override
    public Tag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    @Override
    public String toString() {
        // Keys come in insertion order and are double-quoted without escaping; Minecraft's SNBT
        // writer sorts keys and escapes quotes and backslashes in them.
        return tags.entrySet().stream()
                .map(entry -> (entry.getKey().matches("[A-Za-z0-9._+-]+") ? entry.getKey() : "\"" + entry.getKey() + "\"") + ":" + entry.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }
}
