/*
 * Tracks which players are currently transmitting on the radio, one ActiveTransmission per player
 * id in a concurrent map, so voice-event threads can read entries while server code starts and
 * stops them. start records the profile, mode and start time and marks the player through
 * BridgeStateTags. stop and clearAll remove entries and clear those tags for players who are still
 * online. The packet counters are read from RadioDebugManager's static totals.
 */
package com.dravonix.genesisradiovoice.server;

import com.dravonix.genesisradiovoice.api.RadioProfile;
import com.dravonix.genesisradiovoice.api.RadioTransmissionMode;
import com.dravonix.genesisradiovoice.config.ConfigManager;
import com.dravonix.genesisradiovoice.voice.RadioDebugManager;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class RadioTransmissionManager {
    private final ConfigManager config;

    /**
     * A second start for the same player replaces the entry, so each player has at most one
     * transmission and its start time is reset.
     */
    private final Map<UUID, ActiveTransmission> active = new ConcurrentHashMap<>();

    public RadioTransmissionManager(ConfigManager config) {
        this.config = config;
    }

    public void start(ServerPlayer player, RadioProfile profile, RadioTransmissionMode mode) {
        active.put(
            player.m_20148_(),
            new ActiveTransmission(
                player.m_20148_(),
                profile,
                mode,
                System.currentTimeMillis()
            )
        );
        BridgeStateTags.markTransmitting(player, mode);
    }

    public Optional<ActiveTransmission> stop(UUID playerId) {
        Optional<ActiveTransmission> removed = Optional.ofNullable(
            active.remove(playerId)
        );
        // Tags are cleared even when no entry was removed, so a stop on an idle player still
        // resets its state tags.
        ServerPlayer player = onlinePlayer(playerId);
        if (player != null) {
            BridgeStateTags.clear(player);
        }
        return removed;
    }

    public Optional<ActiveTransmission> active(UUID playerId) {
        return Optional.ofNullable(active.get(playerId));
    }

    public void clearAll() {
        for (UUID playerId : active.keySet()) {
            ServerPlayer player = onlinePlayer(playerId);
            if (player != null) {
                BridgeStateTags.clear(player);
            }
        }
        active.clear();
    }

    public int activeCount() {
        return active.size();
    }

    public long forwardedPackets() {
        return RadioDebugManager.forwardedPackets();
    }

    public long cancelledProximityPackets() {
        return RadioDebugManager.cancelledProximityPackets();
    }

    /**
     * Returns null when no server is running, and callers treat any null result as offline,
     * skipping tag cleanup.
     */
    private ServerPlayer onlinePlayer(UUID playerId) {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            return null;
        }
        return ServerLifecycleHooks.getCurrentServer()
            .m_6846_()
            .m_11259_(playerId);
    }

    public record ActiveTransmission(
        UUID playerId,
        RadioProfile profile,
        RadioTransmissionMode mode,
        long startedAtMillis
    ) {}
}
