// Stand-in for Bukkit's Player.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/**
 * Extends only CommandSender here; Bukkit's Player is also an entity.
 */
public interface Player extends CommandSender {
    UUID getUniqueId();

    PlayerInventory getInventory();

    void updateInventory();
}
