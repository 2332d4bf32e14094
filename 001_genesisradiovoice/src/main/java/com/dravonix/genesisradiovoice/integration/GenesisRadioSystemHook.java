/*
 * Connects to a Bukkit radio plugin entirely through reflection and answers per-player radio
 * questions: the player's group and channel profile, whether they hold a radio, whether they can
 * transmit, and giving them one. `reload` must run first. It clears and then fills the shared
 * `plugin`, `apiService` and `bukkitAvailable` fields, and every query reads them. Each query
 * tries the plugin's API service first. If that yields nothing, it falls back to reading the
 * plugin's private fields and calling its walkie manager. Config switches gate each path, and most
 * failures end as an empty result rather than an exception.
 */
package com.dravonix.genesisradiovoice.integration;

import com.dravonix.genesisradiovoice.GenesisRadioVoice;
import com.dravonix.genesisradiovoice.api.RadioProfile;
import com.dravonix.genesisradiovoice.config.ConfigManager;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.minecraft.server.level.ServerPlayer;

/**
 * Lightweight reflection gateway for GenesisRadioSystems.
 */
public final class GenesisRadioSystemHook {
    /**
     * Read on every call, so the use-api and reflection-fallback switches take effect at once,
     * while the enabled switch is only checked in `reload`.
     */
    private final ConfigManager config;
    /**
     * Null until `reload` finds the plugin; used both for field reflection and as the source of
     * the class loader for the plugin's types.
     */
    private Object plugin;
    private Object apiService;
    /**
     * Set only once the Bukkit server exists; `bukkitPlayer` refuses to look up players while it
     * is false.
     */
    private boolean bukkitAvailable;

    public GenesisRadioSystemHook(ConfigManager config) {
        this.config = config;
    }

    /**
     * All state is reset first, so a disabled, failed or too-early relink leaves the hook
     * unavailable rather than holding objects from an earlier load.
     */
    public void reload() {
        plugin = null;
        apiService = null;
        bukkitAvailable = false;

        if (!config.bool("integration.genesis-radio-system.enabled", true)) {
            return;
        }

        try {
            // On a server without Bukkit this throws `ClassNotFoundException`, caught below, and
            // the hook silently stays unavailable.
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            // A null server means Bukkit is still starting, so `reload` has to be called again
            // later to bind.
            if (!isBukkitServerReady(bukkit)) {
                if (config.bool("settings.debug", false)) {
                    GenesisRadioVoice.LOGGER.info("Bukkit aun no esta inicializado. GenesisRadioSystem se enlazara despues del arranque.");
                }
                return;
            }
            bukkitAvailable = true;

            // The plugin must be found before the API service, because `findApiService` uses the
            // plugin's class loader and its `getRadioApi` method.
            plugin = findPlugin();
            apiService = findApiService();

            if (plugin == null && config.bool("settings.debug", false)) {
                GenesisRadioVoice.LOGGER.info("GenesisRadioSystem no detectado. GenesisRadioVoice usara perfiles internos YAML.");
            } else if (apiService != null) {
                GenesisRadioVoice.LOGGER.info("GenesisRadioSystems API detectada. GenesisRadioVoice usara GenesisRadioApi.");
            }
        } catch (ClassNotFoundException ignored) {
            bukkitAvailable = false;
        } catch (ReflectiveOperationException exception) {
            GenesisRadioVoice.LOGGER.log(Level.WARNING, "No se pudo enlazar GenesisRadioSystem por reflection", exception);
        }
    }

    public boolean available() {
        return plugin != null || apiService != null;
    }

    /**
     * Lookup order is: API group and channel, then the channel in whose active-user set the player
     * appears, then the first powered walkie. An empty API answer falls through to reflection
     * instead of ending the lookup.
     */
    public Optional<RadioProfile> profile(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        if (apiService != null && config.bool("integration.genesis-radio-system.use-api-if-available", true)) {
            Optional<RadioProfile> apiProfile = apiProfile(playerId);
            if (apiProfile.isPresent()) {
                return apiProfile;
            }
        }

        if (plugin != null && config.bool("integration.genesis-radio-system.use-reflection-fallback", true)) {
            Optional<RadioProfile> active = activeProfile(playerId);
            if (active.isPresent()) {
                return active;
            }
            return poweredWalkieProfile(playerId);
        }

        return Optional.empty();
    }

    /**
     * With `radio.require-item` off, every player counts as having a radio. A non-Boolean API
     * answer falls back to searching for a powered walkie.
     */
    public boolean hasRadio(ServerPlayer player) {
        if (!config.bool("radio.require-item", true)) {
            return true;
        }
        if (apiService != null && config.bool("integration.genesis-radio-system.use-api-if-available", true)) {
            Optional<Boolean> api = invokeBoolean(apiService, "hasRadio", player.m_20148_());
            if (api.isPresent()) {
                return api.get();
            }
        }
        if (plugin != null && config.bool("integration.genesis-radio-system.use-reflection-fallback", true)) {
            return poweredWalkieProfile(player.m_20148_()).isPresent();
        }
        return false;
    }

    /**
     * Unlike the other queries, an empty API answer is returned as is, without trying reflection.
     * Empty tells the caller the answer is unknown.
     */
    public Optional<Boolean> canTransmit(ServerPlayer player) {
        if (apiService != null && config.bool("integration.genesis-radio-system.use-api-if-available", true)) {
            return invokeBoolean(apiService, "canTransmit", player.m_20148_());
        }
        if (plugin != null && config.bool("integration.genesis-radio-system.use-reflection-fallback", true)) {
            return Optional.of(poweredWalkieProfile(player.m_20148_()).isPresent());
        }
        return Optional.empty();
    }

    public Optional<Boolean> giveRadio(ServerPlayer player, String group) {
        if (apiService != null && config.bool("integration.genesis-radio-system.use-api-if-available", true)) {
            Optional<Boolean> api = invokeBoolean(apiService, "giveRadio", player.m_20148_(), group);
            if (api.isPresent()) {
                return api;
            }
        }

        if (plugin != null && config.bool("integration.genesis-radio-system.use-reflection-fallback", true)) {
            return giveRadioReflective(player.m_20148_(), group);
        }

        return Optional.empty();
    }

    /**
     * No group means no profile. A missing channel becomes an empty string, and the group and
     * channel pair is passed twice to the profile.
     */
    private Optional<RadioProfile> apiProfile(UUID playerId) {
        Optional<String> group = invokeOptionalString(apiService, "getGroup", playerId);
        if (group.isEmpty()) {
            return Optional.empty();
        }
        String channel = invokeOptionalString(apiService, "getChannel", playerId).orElse("");
        return Optional.of(new RadioProfile(playerId, group.get(), channel, group.get(), channel, "GenesisRadioSystems.api"));
    }

    /**
     * Reads the service's `activeUsers` map, keyed by full channel id with sets of player UUIDs as
     * values. The first entry whose set contains the player wins, so map iteration order decides
     * when the player sits in several sets. For example, the key `police:2` gives group `police`
     * and channel `2`.
     */
    private Optional<RadioProfile> activeProfile(UUID playerId) {
        try {
            Object radioService = field(plugin, "radioService");
            if (radioService == null) {
                return Optional.empty();
            }
            Object activeUsers = field(radioService, "activeUsers");
            if (!(activeUsers instanceof Map<?, ?> map)) {
                return Optional.empty();
            }
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Values that are not sets are skipped, not treated as errors.
                if (entry.getValue() instanceof Set<?> users && users.contains(playerId)) {
                    String fullId = String.valueOf(entry.getKey());
                    String[] parts = splitChannel(fullId);
                    return Optional.of(new RadioProfile(playerId, parts[0], parts[1], parts[0], parts[1], "GenesisRadioSystems.activeUsers"));
                }
            }
        } catch (ReflectiveOperationException exception) {
            logDebug(exception);
        }
        return Optional.empty();
    }

    /**
     * Asks the walkie manager for a powered walkie of each radio type, in `values()` order, and
     * builds the profile from the first one found.
     */
    private Optional<RadioProfile> poweredWalkieProfile(UUID playerId) {
        try {
            Object bukkitPlayer = bukkitPlayer(playerId);
            if (bukkitPlayer == null) {
                return Optional.empty();
            }
            Object walkieManager = field(plugin, "walkieManager");
            if (walkieManager == null) {
                return Optional.empty();
            }
            ClassLoader pluginLoader = plugin.getClass().getClassLoader();
            // Loaded through the plugin's loader so that the `Class` object matches the parameter
            // type of `findPoweredWalkie`, which `getMethod` requires.
            Class<?> radioType = pluginLoader.loadClass("com.dravonix.genesisradiosystems.radio.RadioType");
            Class<?> bukkitPlayerType = Class.forName("org.bukkit.entity.Player");
            Object[] values = (Object[]) radioType.getMethod("values").invoke(null);
            Method findPoweredWalkie = walkieManager.getClass().getMethod("findPoweredWalkie", bukkitPlayerType, radioType);
            for (Object type : values) {
                Object optional = findPoweredWalkie.invoke(walkieManager, bukkitPlayer, type);
                if (optional instanceof Optional<?> walkie && !walkie.isEmpty()) {
                    Object data = walkie.get();
                    Object dataType = data.getClass().getMethod("type").invoke(data);
                    String group = String.valueOf(dataType.getClass().getMethod("id").invoke(dataType));
                    String channel = String.valueOf(data.getClass().getMethod("channel").invoke(data));
                    return Optional.of(new RadioProfile(playerId, group, channel, group, channel, "GenesisRadioSystems.walkie"));
                }
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            logDebug(exception);
        }
        return Optional.empty();
    }

    /**
     * An offline player gives a definite false. A missing walkie manager or any reflection failure
     * gives empty, meaning unknown.
     */
    private Optional<Boolean> giveRadioReflective(UUID playerId, String group) {
        try {
            Object bukkitPlayer = bukkitPlayer(playerId);
            if (bukkitPlayer == null) {
                return Optional.of(false);
            }
            Object walkieManager = field(plugin, "walkieManager");
            if (walkieManager == null) {
                return Optional.empty();
            }
            ClassLoader pluginLoader = plugin.getClass().getClassLoader();
            Class<?> radioType = pluginLoader.loadClass("com.dravonix.genesisradiosystems.radio.RadioType");
            Class<?> itemStack = Class.forName("org.bukkit.inventory.ItemStack");
            // A null or blank group falls back to `police`. How `from` treats names it does not
            // know is up to the plugin.
            Object type = radioType.getMethod("from", String.class).invoke(null, group == null || group.isBlank() ? "police" : group);
            Object item = walkieManager.getClass().getMethod("create", radioType).invoke(walkieManager, type);
            Object inventory = bukkitPlayer.getClass().getMethod("getInventory").invoke(bukkitPlayer);
            // `addItem` is a varargs method, so the reflective lookup needs the `ItemStack[]`
            // type, and the item is wrapped in a one-element array passed as the single argument.
            Object itemArray = Array.newInstance(itemStack, 1);
            Array.set(itemArray, 0, item);
            inventory.getClass().getMethod("addItem", itemArray.getClass()).invoke(inventory, itemArray);
            bukkitPlayer.getClass().getMethod("updateInventory").invoke(bukkitPlayer);
            return Optional.of(true);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            logDebug(exception);
            return Optional.empty();
        }
    }

    /**
     * The configured plugin name is tried first, then the aliases in list order; the first plugin
     * the manager returns is used.
     */
    private Object findPlugin() throws ReflectiveOperationException {
        Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
        if (!isBukkitServerReady(bukkit)) {
            return null;
        }
        Object pluginManager = bukkit.getMethod("getPluginManager").invoke(null);
        Method getPlugin = pluginManager.getClass().getMethod("getPlugin", String.class);

        Collection<String> names = new ArrayList<>();
        names.add(config.string("integration.genesis-radio-system.plugin-name", "GenesisRadioSystems"));
        names.addAll(config.stringList("integration.genesis-radio-system.aliases"));

        for (String name : names) {
            Object candidate = getPlugin.invoke(pluginManager, name);
            if (candidate != null) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * A services-manager registration takes precedence over the plugin's own `getRadioApi`. Only a
     * missing method is swallowed here; other reflective errors reach `reload`'s warning.
     */
    private Object findApiService() throws ReflectiveOperationException {
        Object byServices = findApiServiceFromServicesManager();
        if (byServices != null) {
            return byServices;
        }
        if (plugin == null) {
            return null;
        }

        try {
            return plugin.getClass().getMethod("getRadioApi").invoke(plugin);
        } catch (NoSuchMethodException ignored) {
            // The plugin does not expose getRadioApi.
            return null;
        }
    }

    private Object findApiServiceFromServicesManager() throws ReflectiveOperationException {
        Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
        if (!isBukkitServerReady(bukkit)) {
            return null;
        }
        Object servicesManager = bukkit.getMethod("getServicesManager").invoke(null);
        // Without a plugin, the thread context loader is the only place the API interface might be
        // found.
        ClassLoader loader = plugin != null ? plugin.getClass().getClassLoader() : Thread.currentThread().getContextClassLoader();
        Class<?> apiClass;
        try {
            apiClass = loader.loadClass("com.dravonix.genesisradiosystems.api.GenesisRadioApi");
        } catch (ClassNotFoundException ignored) {
            // Without the API class no service can be registered; getRadioApi is tried next.
            return null;
        }
        // The registration and its provider are reached through Bukkit's services manager, so a
        // provider registered by any plugin is accepted.
        Object registration = servicesManager.getClass().getMethod("getRegistration", Class.class).invoke(servicesManager, apiClass);
        if (registration == null) {
            return null;
        }
        return registration.getClass().getMethod("getProvider").invoke(registration);
    }

    /**
     * Returns null instead of throwing when Bukkit is not bound or not ready, and callers treat
     * that as an absent player.
     */
    private Object bukkitPlayer(UUID playerId) throws ReflectiveOperationException {
        if (!bukkitAvailable) {
            return null;
        }
        Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
        if (!isBukkitServerReady(bukkit)) {
            return null;
        }
        return bukkit.getMethod("getPlayer", UUID.class).invoke(null, playerId);
    }

    /**
     * Calls `Bukkit.getServer()` reflectively; a null server means Bukkit has not finished
     * starting.
     */
    private boolean isBukkitServerReady(Class<?> bukkit) throws ReflectiveOperationException {
        return bukkit.getMethod("getServer").invoke(null) != null;
    }

    /**
     * `getDeclaredField` searches only the runtime class itself, so a field inherited from a
     * superclass throws `NoSuchFieldException`, which callers catch and report as an empty result.
     */
    private Object field(Object target, String fieldName) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Splits at the first separator that occurs, trying `:` then `/` then `.`. The separator must
     * be neither the first nor the last character. For example, `police/3.5` has no colon, so it
     * splits at the slash into `police` and `3.5`. `:x` matches at index 0, so the colon is
     * rejected, and with no other separator it gives an empty group and channel `:x`. Null gives
     * two empty strings.
     */
    private String[] splitChannel(String fullId) {
        String normalized = fullId == null ? "" : fullId.trim();
        String[] separators = new String[]{":", "/", "."};
        for (String separator : separators) {
            int index = normalized.indexOf(separator);
            if (index > 0 && index < normalized.length() - 1) {
                return new String[]{normalized.substring(0, index), normalized.substring(index + 1)};
            }
        }
        return new String[]{"", normalized};
    }

    /**
     * Only an `Optional` return holding a value counts. Any other return type, an empty `Optional`
     * or a failure yields empty.
     */
    private Optional<String> invokeOptionalString(Object target, String method, UUID playerId) {
        try {
            Object result = target.getClass().getMethod(method, UUID.class).invoke(target, playerId);
            if (result instanceof Optional<?> optional && optional.isPresent()) {
                Object value = optional.get();
                return value == null ? Optional.empty() : Optional.of(String.valueOf(value));
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            logDebug(exception);
        }
        return Optional.empty();
    }

    /**
     * A result that is not a `Boolean` yields empty, which lets `hasRadio` and `giveRadio` try
     * their fallback.
     */
    private Optional<Boolean> invokeBoolean(Object target, String method, UUID playerId) {
        try {
            Object result = target.getClass().getMethod(method, UUID.class).invoke(target, playerId);
            if (result instanceof Boolean bool) {
                return Optional.of(bool);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            logDebug(exception);
        }
        return Optional.empty();
    }

    /**
     * Two-argument form, used for `giveRadio(UUID, String)` on the API service.
     */
    private Optional<Boolean> invokeBoolean(Object target, String method, UUID playerId, String value) {
        try {
            Object result = target.getClass().getMethod(method, UUID.class, String.class).invoke(target, playerId, value);
            if (result instanceof Boolean bool) {
                return Optional.of(bool);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            logDebug(exception);
        }
        return Optional.empty();
    }

    /**
     * Reflection failures are silent unless `settings.debug` is on, so missing plugin members
     * otherwise show up only as empty results.
     */
    private void logDebug(Exception exception) {
        if (config.bool("settings.debug", false)) {
            GenesisRadioVoice.LOGGER.log(Level.INFO, "Reflection GenesisRadioSystem fallida", exception);
        }
    }
}
