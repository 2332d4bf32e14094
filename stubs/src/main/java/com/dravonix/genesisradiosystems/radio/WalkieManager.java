// Stand-in for the GenesisRadioSystems plugin's walkie manager: walkies are Bukkit items whose persistent
// data hold the type, channel and power.
package com.dravonix.genesisradiosystems.radio;

import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class WalkieManager {
    private static final NamespacedKey TYPE = new NamespacedKey("genesisradiosystems", "walkie-type");
    private static final NamespacedKey CHANNEL = new NamespacedKey("genesisradiosystems", "walkie-channel");
    private static final NamespacedKey POWERED = new NamespacedKey("genesisradiosystems", "walkie-powered");

    /** A new walkie, powered on channel 1. */
    public ItemStack create(RadioType type) {
        return create(new WalkieData(type, "1", true));
    }

    public ItemStack create(WalkieData walkie) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("Walkie " + walkie.type().id());
        PersistentDataContainer data = meta.getPersistentDataContainer();
        data.set(TYPE, PersistentDataType.STRING, walkie.type().id());
        data.set(CHANNEL, PersistentDataType.STRING, walkie.channel());
        data.set(POWERED, PersistentDataType.BYTE, (byte) (walkie.powered() ? 1 : 0));
        item.setItemMeta(meta);
        return item;
    }

    /** The first walkie of the type that the player carries switched on. */
    public Optional<WalkieData> findPoweredWalkie(Player player, RadioType type) {
        return walkies(player).filter(walkie -> walkie.type() == type && walkie.powered()).findFirst();
    }

    public java.util.stream.Stream<WalkieData> walkies(Player player) {
        return java.util.Arrays.stream(player.getInventory().getContents())
                .filter(item -> item != null && item.hasItemMeta())
                .map(item -> item.getItemMeta().getPersistentDataContainer())
                .filter(data -> data.has(TYPE, PersistentDataType.STRING))
                .map(data -> new WalkieData(RadioType.from(data.get(TYPE, PersistentDataType.STRING)),
                        data.get(CHANNEL, PersistentDataType.STRING), Byte.valueOf((byte) 1).equals(data.get(POWERED, PersistentDataType.BYTE))));
    }
}
