/*
 * The two transmission targets: a single channel, or the whole group.
 */
package com.dravonix.genesisradiovoice.api;

public enum RadioTransmissionMode {
    CHANNEL,
    GROUP;

    public boolean isChannel() {
        return this == CHANNEL;
    }
}
