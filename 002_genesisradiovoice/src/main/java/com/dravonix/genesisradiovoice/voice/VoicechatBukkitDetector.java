/*
 * Finds the voice chat server plugin through Bukkit using only reflection, so neither Bukkit nor
 * voice chat classes are needed to compile or load this code. detect gets the plugin manager and
 * looks the plugin up, first by configured names and then by scanning the loaded plugins. It
 * requires the plugin to be enabled, then loads the API service class and plugin interface through
 * that plugin's own class loader and fetches the registered service. Any reflective or runtime
 * failure yields an empty result instead of an exception.
 */
package com.dravonix.genesisradiovoice.voice;

import com.dravonix.genesisradiovoice.config.ConfigManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public final class VoicechatBukkitDetector {

  private VoicechatBukkitDetector() {}

  /**
   * The returned Detection can still carry a null service when the services manager has no
   * provider for the service class.
   */
  public static Optional<Detection> detect(ConfigManager config) {
    try {
      Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
      Object pluginManager = bukkit.getMethod("getPluginManager").invoke(null);
      Object plugin = findPlugin(pluginManager, configuredNames(config));
      if (plugin == null || !isEnabled(pluginManager, plugin)) {
        return Optional.empty();
      }
      // The API classes are resolved through the found plugin's loader without initializing them,
      // so these Class objects are the ones the plugin itself sees. The proxy and the
      // registerPlugin lookup elsewhere depend on that match.
      ClassLoader loader = plugin.getClass().getClassLoader();
      Class<?> serviceClass = Class.forName("de.maxhenkel.voicechat.api.BukkitVoicechatService", false, loader);
      Class<?> pluginClass = Class.forName("de.maxhenkel.voicechat.api.VoicechatPlugin", false, loader);
      Object servicesManager = bukkit.getMethod("getServicesManager").invoke(null);
      Object service =
          servicesManager.getClass().getMethod("load", Class.class).invoke(servicesManager, serviceClass);
      return Optional.of(new Detection(plugin, pluginName(plugin), pluginVersion(plugin), loader, serviceClass, pluginClass, service));
    } catch (ClassNotFoundException missing) {
      return Optional.empty();
    } catch (ReflectiveOperationException | RuntimeException error) {
      return Optional.empty();
    }
  }

  /**
   * The two built-in names come first, then configured extras, and the LinkedHashSet drops
   * duplicates in first-seen order. For example, config [voicechat, VC2] gives [voicechat,
   * SimpleVoiceChat, VC2]. A null config uses only the built-ins.
   */
  private static List<String> configuredNames(ConfigManager config) {
    Set<String> names = new LinkedHashSet<>();
    names.add("voicechat");
    names.add("SimpleVoiceChat");
    if (config != null) {
      names.addAll(config.stringList("voicechat.required-plugin-names"));
    }
    return new ArrayList<>(names);
  }

  /**
   * Exact-name lookups come first, skipping null or blank entries, and the first non-null plugin
   * wins. Otherwise every loaded plugin is scanned for a case-insensitive match on either built-in
   * name. Null means no match or no getPlugins method.
   */
  private static Object findPlugin(Object pluginManager, List<String> names) throws ReflectiveOperationException {
    Method getPlugin = pluginManager.getClass().getMethod("getPlugin", String.class);
    for (String name : names) {
      if (name == null || name.isBlank()) {
        continue;
      }
      Object plugin = getPlugin.invoke(pluginManager, name);
      if (plugin != null) {
        return plugin;
      }
    }
    try {
      Object value = pluginManager.getClass().getMethod("getPlugins").invoke(pluginManager);
      // Only an array result is scanned; any other return value falls through to null.
      if (value instanceof Object[] plugins) {
        for (Object plugin : plugins) {
          String name = pluginName(plugin);
          if ("voicechat".equalsIgnoreCase(name) || "simplevoicechat".equalsIgnoreCase(name)) {
            return plugin;
          }
        }
      }
    } catch (NoSuchMethodException ignored) {
      return null;
    }
    return null;
  }

  /**
   * Asks the manager by name first. A blank name, a missing isPluginEnabled or a non-Boolean
   * answer falls back to the plugin's own isEnabled, where a non-Boolean result counts as
   * disabled.
   */
  private static boolean isEnabled(Object pluginManager, Object plugin) throws ReflectiveOperationException {
    String name = pluginName(plugin);
    if (!name.isBlank()) {
      try {
        Object value = pluginManager.getClass().getMethod("isPluginEnabled", String.class).invoke(pluginManager, name);
        if (value instanceof Boolean enabled) {
          return enabled;
        }
      } catch (NoSuchMethodException ignored) {
        // Fall back to the plugin's own isEnabled().
      }
    }
    Object enabled = plugin.getClass().getMethod("isEnabled").invoke(plugin);
    return enabled instanceof Boolean value && value;
  }

  /**
   * Reads the name from the plugin's description. A null name, a null plugin (caught
   * NullPointerException) or any reflective failure gives "".
   */
  public static String pluginName(Object plugin) {
    try {
      Object description = plugin.getClass().getMethod("getDescription").invoke(plugin);
      Object name = description.getClass().getMethod("getName").invoke(description);
      return name == null ? "" : String.valueOf(name);
    } catch (ReflectiveOperationException | RuntimeException error) {
      return "";
    }
  }

  /**
   * Same lookup as pluginName but for the description's version, with the same "" on failure.
   */
  public static String pluginVersion(Object plugin) {
    try {
      Object description = plugin.getClass().getMethod("getDescription").invoke(plugin);
      Object version = description.getClass().getMethod("getVersion").invoke(description);
      return version == null ? "" : String.valueOf(version);
    } catch (ReflectiveOperationException | RuntimeException error) {
      return "";
    }
  }

  /**
   * Everything the hook needs, with both classes loaded from classLoader (the plugin's loader);
   * service may be null.
   */
  public record Detection(
      Object plugin,
      String pluginName,
      String version,
      ClassLoader classLoader,
      Class<?> serviceClass,
      Class<?> voicechatPluginClass,
      Object service) {}
}
