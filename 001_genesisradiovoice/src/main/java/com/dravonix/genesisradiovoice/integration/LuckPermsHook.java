package com.dravonix.genesisradiovoice.integration;

import com.dravonix.genesisradiovoice.GenesisRadioVoice;
import com.dravonix.genesisradiovoice.config.ConfigManager;

import java.util.Optional;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.util.Tristate;

/**
 * Asks LuckPerms for a user's permission; empty whenever LuckPerms cannot answer, so the caller
 * falls through to its next source.
 */
public final class LuckPermsHook {
    private final ConfigManager config;
    private LuckPerms luckPerms;

    public LuckPermsHook(ConfigManager config) {
        this.config = config;
    }

    /**
     * Looks LuckPerms up again; its API classes are absent on a server without it.
     */
    public void reload() {
        // Cleared first so a failed lookup leaves null rather than the instance from the last
        // reload.
        luckPerms = null;
        try {
            // This throws IllegalStateException while LuckPerms is not loaded, and a LinkageError
            // when its classes are absent.
            luckPerms = LuckPermsProvider.get();
            if (config.bool("settings.debug", false)) {
                GenesisRadioVoice.LOGGER.info("LuckPerms detectado. GenesisRadioVoice usara sus permisos.");
            }
        } catch (IllegalStateException | LinkageError ignored) {
            // LuckPerms no esta cargado.
        }
    }

    /**
     * Empty when LuckPerms is absent, the user is not loaded or the node is undefined for them.
     */
    public Optional<Boolean> hasPermission(UUID playerId, String node) {
        if (luckPerms == null) {
            return Optional.empty();
        }
        // Only users LuckPerms already holds are checked; nothing is loaded here.
        User user = luckPerms.getUserManager().getUser(playerId);
        if (user == null) {
            return Optional.empty();
        }
        Tristate result = user.getCachedData().getPermissionData().checkPermission(node);
        // Only a TRUE or FALSE answer leaves this method, and the caller takes it as final.
        return result == Tristate.UNDEFINED ? Optional.empty() : Optional.of(result.asBoolean());
    }
}
