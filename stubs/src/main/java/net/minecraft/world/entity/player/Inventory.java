// Stand-in for Minecraft's player Inventory: 36 main slots (slot 0 is the selected hotbar slot) and the
// off hand. add() puts the stack in the first empty slot; stacks are not merged.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    /** items. */
    public final List<ItemStack> f_35974_ = new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_));
    /** offhand. */
    public final List<ItemStack> f_35976_ = new ArrayList<>(Collections.nCopies(1, ItemStack.f_41583_));
    public int selected;

    /** add: false when no slot is free. */
    public boolean m_36054_(ItemStack stack) {
        // An empty stack takes a slot and gives true here; Minecraft's add returns false.
        for (int slot = 0; slot < f_35974_.size(); slot++) {
            if (f_35974_.get(slot).m_41619_()) {
                f_35974_.set(slot, stack);
                return true;
            }
        }
        return false;
    }

    public void clearContent() {
        Collections.fill(f_35974_, ItemStack.f_41583_);
        Collections.fill(f_35976_, ItemStack.f_41583_);
    }
}
