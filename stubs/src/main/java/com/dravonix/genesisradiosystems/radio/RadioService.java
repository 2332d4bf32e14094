// Stand-in for the GenesisRadioSystems plugin's radio service: the users active on each "group:channel".
package com.dravonix.genesisradiosystems.radio;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RadioService {
    private final Map<String, Set<UUID>> activeUsers = new ConcurrentHashMap<>();

    /** Moves the user onto the channel, off any other. */
    public void join(UUID user, String channel) {
        activeUsers.values().forEach(users -> users.remove(user));
        activeUsers.computeIfAbsent(channel, ignored -> ConcurrentHashMap.newKeySet()).add(user);
    }

    public Map<String, Set<UUID>> activeUsers() {
        return activeUsers;
    }
}
