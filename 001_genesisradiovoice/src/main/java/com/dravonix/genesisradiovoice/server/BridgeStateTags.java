/*
 * Keeps string markers on a player that show whether they are transmitting and in which mode. A
 * mode marker is MODE_PREFIX plus the lowercased enum name, so a mode named FOO gives
 * "genesisradiovoice:mode:foo".
 */
package com.dravonix.genesisradiovoice.server;

import com.dravonix.genesisradiovoice.api.RadioTransmissionMode;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;

public final class BridgeStateTags {
    public static final String TRANSMITTING = "genesisradiovoice:transmitting";
    public static final String MODE_PREFIX = "genesisradiovoice:mode:";

    private BridgeStateTags() {
    }

    public static void markTransmitting(ServerPlayer player, RadioTransmissionMode mode) {
        // Clearing first leaves at most one mode marker after a mode change.
        clear(player);
        player.m_20049_(TRANSMITTING);
        player.m_20049_(MODE_PREFIX + mode.name().toLowerCase(Locale.ROOT));
    }

    public static void clear(ServerPlayer player) {
        player.m_20137_(TRANSMITTING);
        // Every enum constant is removed, so a marker is cleared whatever mode set it.
        for (RadioTransmissionMode mode : RadioTransmissionMode.values()) {
            player.m_20137_(MODE_PREFIX + mode.name().toLowerCase(Locale.ROOT));
        }
    }
}
