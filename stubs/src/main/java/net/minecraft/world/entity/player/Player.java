// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;

public class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    /** inventoryMenu. */
    public final InventoryMenu f_36095_ = new InventoryMenu();

    public Player(GameProfile profile, ServerLevel level) {
        super(profile.getId(), level);
        this.profile = profile;
    }

    /** getGameProfile. */
    public GameProfile m_36316_() {
        return profile;
    }

    /** getInventory. */
    public Inventory m_150109_() {
        return inventory;
    }

    /** getMainHandItem. */
    public ItemStack m_21205_() {
        return inventory.f_35974_.get(inventory.selected);
    }

    /** getOffhandItem. */
    public ItemStack m_21206_() {
        return inventory.f_35976_.get(0);
    }

    /** drop: the stack lands in the level at the player's feet. */
    public void m_36176_(ItemStack stack, boolean includeThrowerName) {
        // This stub ignores includeThrowerName and records empty stacks too; Minecraft spawns and
        // returns an item entity, and returns null for an empty stack.
        level.dropItem(this, stack);
    }
}
