// Stand-in for the GenesisRadioSystems plugin's public API.
package com.dravonix.genesisradiosystems.api;

import java.util.Optional;
import java.util.UUID;

public interface GenesisRadioApi {
    Optional<String> getGroup(UUID playerId);

    Optional<String> getChannel(UUID playerId);

    boolean hasRadio(UUID playerId);

    boolean canTransmit(UUID playerId);

    boolean giveRadio(UUID playerId, String group);
}
