/*
 * Tracks which players are currently transmitting on the radio, keyed by player UUID in a
 * concurrent map. start records a transmission and tags the player. stop and clearAll remove
 * entries and clear the tags of players who are still online. The read methods expose one player's
 * entry, a count, a snapshot list, and packet counters taken from the voice bridge.
 */
package com.dravonix.genesisradiovoice.server;

import com.dravonix.genesisradiovoice.api.RadioProfile;
import com.dravonix.genesisradiovoice.api.RadioTransmissionMode;
import com.dravonix.genesisradiovoice.config.ConfigManager;
import com.dravonix.genesisradiovoice.voice.VoicechatBridgeStatus;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class RadioTransmissionManager {
    private final ConfigManager config;
    private final Map<UUID, ActiveTransmission> active = new ConcurrentHashMap<>();

    public RadioTransmissionManager(ConfigManager config) {
        this.config = config;
    }

    public void start(ServerPlayer player, RadioProfile profile, RadioTransmissionMode mode) {
        // Replaces any earlier entry for the same player, so a player has at most one active
        // transmission; the start time is wall-clock milliseconds.
        active.put(player.m_20148_(), new ActiveTransmission(player.m_20148_(), profile, mode, System.currentTimeMillis()));
        BridgeStateTags.markTransmitting(player, mode);
    }

    public Optional<ActiveTransmission> stop(UUID playerId) {
        Optional<ActiveTransmission> removed = Optional.ofNullable(active.remove(playerId));
        // The map entry is removed even when the player has gone offline; only the tag clearing
        // needs the live player object.
        ServerPlayer player = onlinePlayer(playerId);
        if (player != null) {
            BridgeStateTags.clear(player);
        }
        return removed;
    }

    public Optional<ActiveTransmission> active(UUID playerId) {
        return Optional.ofNullable(active.get(playerId));
    }

    /**
     * Tags are cleared for online players first, and the whole map is emptied afterwards, so
     * offline players' entries are dropped without any tag work.
     */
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

    public Collection<ActiveTransmission> activeTransmissions() {
        // Returns a copy, so callers can iterate it while other threads start or stop
        // transmissions.
        return List.copyOf(active.values());
    }

    public long forwardedPackets() {
        return VoicechatBridgeStatus.forwardedPackets();
    }

    public long cancelledProximityPackets() {
        return VoicechatBridgeStatus.cancelledProximityPackets();
    }

    private ServerPlayer onlinePlayer(UUID playerId) {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            return null;
        }
        return ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(playerId);
    }

    public record ActiveTransmission(
            UUID playerId,
            RadioProfile profile,
            RadioTransmissionMode mode,
            long startedAtMillis
    ) {
    }
}
