// Stand-in for Minecraft's ItemStack: one item (the stand-in never stacks) and an optional NBT tag ("display" holds the name
// and lore as JSON text).
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;

public final class ItemStack {
    /** EMPTY. */
    public static final ItemStack f_41583_ = new ItemStack(Items.f_41852_);

    private final Item item;
    private CompoundTag tag;

    public ItemStack(Item item) {
        this.item = item;
    }

    public Item getItem() {
        return item;
    }

    /** getOrCreateTag. */
    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    /** getTag. */
    public CompoundTag m_41783_() {
        return tag;
    }

    /** hasTag. */
    public boolean m_41782_() {
        return tag != null;
    }

    /** isEmpty. */
    public boolean m_41619_() {
        // Only air counts as empty here; Minecraft also treats a count of zero or less as empty.
        return this == f_41583_ || item == Items.f_41852_;
    }

    /** is. */
    public boolean m_150930_(Item other) {
        return item == other;
    }

    /** setHoverName. */
    public ItemStack m_41714_(Component name) {
        m_41698_("display").m_128359_("Name", Component.Serializer.m_130703_(name));
        return this;
    }

    /** getHoverName: the custom name, else the item's own. */
    public Component m_41786_() {
        if (tag != null && tag.get("display") instanceof CompoundTag display && display.get("Name") instanceof StringTag name) {
            return Component.Serializer.fromJson(name.value());
        }
        return Component.m_237113_(item.name());
    }

    /** getOrCreateTagElement. */
    public CompoundTag m_41698_(String key) {
        return m_41784_().getOrCreateCompound(key);
    }

    @Override
    public String toString() {
        return m_41619_() ? "empty" : "1 " + item + (tag == null ? "" : " " + tag);
    }
}
