/*
 * Decides whether a server player holds a radio permission node. Each public check reads its node
 * name from config with a built-in default, then passes it to has. has asks LuckPerms first, then
 * a Bukkit server reached by reflection, and finally falls back to the player's operator level. A
 * blank or null node counts as granted.
 */
package com.dravonix.genesisradiovoice.server;

import com.dravonix.genesisradiovoice.api.RadioTransmissionMode;
import com.dravonix.genesisradiovoice.config.ConfigManager;
import com.dravonix.genesisradiovoice.integration.LuckPermsHook;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class RadioPermissionManager {
    private final ConfigManager config;
    private final LuckPermsHook luckPermsHook;

    public RadioPermissionManager(ConfigManager config, LuckPermsHook luckPermsHook) {
        this.config = config;
        this.luckPermsHook = luckPermsHook;
    }

    public boolean canUse(ServerPlayer player) {
        return has(player, config.string("permissions.use-radio", "genesisradio.voice.use"));
    }

    public boolean canTalk(ServerPlayer player, RadioTransmissionMode mode) {
        String permission = mode.isChannel()
                ? config.string("permissions.talk-channel", "genesisradio.voice.talk.channel")
                : config.string("permissions.talk-group", "genesisradio.voice.talk.group");
        return has(player, permission);
    }

    public boolean isAdmin(ServerPlayer player) {
        return has(player, config.string("permissions.admin", "genesisradio.voice.admin"));
    }

    /**
     * Listening is open to everyone unless permissions.require-listen-permission is true. In that
     * case, with the default prefix, group alpha and channel 2, the player needs
     * genesisradio.voice.listen.alpha.2 or the group-wide genesisradio.voice.listen.alpha.*.
     */
    public boolean canListen(ServerPlayer player, String group, String channel) {
        if (!config.bool("permissions.require-listen-permission", false)) {
            return true;
        }
        String prefix = config.string("permissions.listen-channel-prefix", "genesisradio.voice.listen");
        return has(player, prefix + "." + group + "." + channel)
                || has(player, prefix + "." + group + ".*");
    }

    public boolean has(ServerPlayer player, String permission) {
        if (permission == null || permission.isBlank()) {
            return true;
        }

        UUID playerId = player.m_20148_();
        // An empty Optional means LuckPerms gave no answer, so the next source is tried; a present
        // false is final and denies.
        Optional<Boolean> luckPerms = luckPermsHook.hasPermission(playerId, permission);
        if (luckPerms.isPresent()) {
            return luckPerms.get();
        }

        Optional<Boolean> bukkit = bukkitPermission(playerId, permission);
        if (bukkit.isPresent()) {
            return bukkit.get();
        }

        // Fall back to vanilla operator level 2
        return player.m_20310_(2);
    }

    /**
     * Bukkit is reached only through reflection, so nothing here needs Bukkit at compile time. A
     * missing Bukkit class, a null server or player, a non-Boolean result or any reflective
     * failure yields empty, and has then moves on to the operator fallback.
     */
    private Optional<Boolean> bukkitPermission(UUID playerId, String permission) {
        try {
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            Object server = bukkit.getMethod("getServer").invoke(null);
            if (server == null) {
                return Optional.empty();
            }
            Object bukkitPlayer = bukkit.getMethod("getPlayer", UUID.class).invoke(null, playerId);
            if (bukkitPlayer == null) {
                return Optional.empty();
            }
            Method hasPermission = bukkitPlayer.getClass().getMethod("hasPermission", String.class);
            Object result = hasPermission.invoke(bukkitPlayer, permission);
            if (result instanceof Boolean bool) {
                return Optional.of(bool);
            }
        } catch (ReflectiveOperationException ignored) {
            return Optional.empty();
        }
        return Optional.empty();
    }
}
