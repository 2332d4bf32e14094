// Stand-in for Bukkit's Plugin.
package org.bukkit.plugin;

public interface Plugin {
    PluginDescriptionFile getDescription();

    boolean isEnabled();

    default String getName() {
        return getDescription().getName();
    }
}
