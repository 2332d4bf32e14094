/*
 * Query contract for radio state keyed by player UUID: per-player lookups return Optional when
 * absent, with a per-mode transmit check and membership listings.
 */
package com.dravonix.genesisradiovoice.api;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public interface GenesisRadioVoiceApi {
    Optional<RadioProfile> getProfile(UUID playerId);

    Optional<String> getGroup(UUID playerId);

    Optional<String> getChannel(UUID playerId);

    boolean hasRadio(UUID playerId);

    boolean canTransmit(UUID playerId, RadioTransmissionMode mode);

    Collection<UUID> getPlayersInChannel(String group, String channel);

    Collection<UUID> getPlayersInGroup(String group);
}
