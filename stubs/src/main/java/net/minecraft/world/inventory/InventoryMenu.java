// Stand-in for Minecraft's InventoryMenu. The stand-in's clients read the server inventory directly, so
// there is no client copy for broadcastChanges to update.
package net.minecraft.world.inventory;

public class InventoryMenu {
    /** broadcastChanges. */
    public void m_38946_() {
    }
}
