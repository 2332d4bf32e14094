// Stand-in for Minecraft's Item.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

public class Item {
    private final String name;

    public Item(String name) {
        this.name = name;
    }

    /** The name a stack of this item shows when it has none of its own. */
    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.f_257033_.m_7981_(this));
    }
}
