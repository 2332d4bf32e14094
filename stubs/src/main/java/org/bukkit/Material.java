// Stand-in for Bukkit's Material: the materials of the items the stand-in registers.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR,
    PAPER,
    COMPASS,
    CARROT_ON_A_STICK,
    RECOVERY_COMPASS;

    /** The material of a name such as "compass", "COMPASS" or "minecraft:compass"; null when none. */
    public static Material matchMaterial(String name) {
        // Other materials give null, unlike Bukkit.
        String key = name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("[ -]", "_");
        try {
            return valueOf(key);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    public String key() {
        return "minecraft:" + name().toLowerCase(Locale.ROOT);
    }
}
