// Stand-in for Bukkit's plugin manager: the loaded plugins by name (names match ignoring case).
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class PluginManager {
    private final Map<String, Plugin> plugins = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public Plugin[] getPlugins() {
        return plugins.values().toArray(Plugin[]::new);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }
}
