// Stand-in for Minecraft's Registry: values by id and ids by value.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public <V extends T> V register(String id, V value) {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        // A repeated id overwrites here; Minecraft's registry throws on a duplicate key.
        byId.put(location, value);
        byValue.put(value, location);
        return value;
    }

    /** getOptional. */
    public Optional<T> m_6612_(ResourceLocation id) {
        return id == null ? Optional.empty() : Optional.ofNullable(byId.get(id));
    }

    /** getKey. */
    public ResourceLocation m_7981_(T value) {
        return byValue.get(value);
    }
}
