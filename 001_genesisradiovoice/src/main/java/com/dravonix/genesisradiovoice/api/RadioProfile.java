/*
 * Immutable record of a player's radio group and channel, their display names and a source tag.
 */
package com.dravonix.genesisradiovoice.api;

import java.util.UUID;

public record RadioProfile(
        UUID playerId,
        String group,
        String channel,
        String groupDisplayName,
        String channelDisplayName,
        String source
) {
    /**
     * Null and blank values such as "  " both count as absent; hasChannel applies the same rule.
     */
    public boolean hasGroup() {
        return group != null && !group.isBlank();
    }

    public boolean hasChannel() {
        return channel != null && !channel.isBlank();
    }
}
