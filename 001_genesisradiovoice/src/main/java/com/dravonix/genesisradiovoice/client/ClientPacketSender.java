/*
 * Turns push-to-talk transitions into RadioKeyPacket messages to the server, carrying the mode
 * plus true to start or false to stop.
 */
package com.dravonix.genesisradiovoice.client;

import com.dravonix.genesisradiovoice.api.RadioTransmissionMode;
import com.dravonix.genesisradiovoice.network.NetworkManager;
import com.dravonix.genesisradiovoice.network.RadioKeyPacket;

public final class ClientPacketSender {
    private ClientPacketSender() {
    }

    public static void start(RadioTransmissionMode mode) {
        NetworkManager.sendToServer(new RadioKeyPacket(mode, true));
    }

    public static void stop(RadioTransmissionMode mode) {
        NetworkManager.sendToServer(new RadioKeyPacket(mode, false));
    }
}
