/*
 * Client-side copy of the last RadioStatePacket received. apply overwrites all five fields at
 * once, and the HUD overlay reads them through the static getters.
 */
package com.dravonix.genesisradiovoice.client;

import com.dravonix.genesisradiovoice.api.RadioTransmissionMode;
import com.dravonix.genesisradiovoice.network.RadioStatePacket;

public final class ClientRadioState {
    /**
     * Until the first packet arrives, the state describes an inactive channel-mode radio with
     * empty strings.
     */
    private static boolean active;
    private static RadioTransmissionMode mode = RadioTransmissionMode.CHANNEL;
    private static String group = "";
    private static String channel = "";
    private static String message = "";

    private ClientRadioState() {
    }

    /**
     * Every field takes the packet's values as given, replacing the earlier state as a whole.
     */
    public static void apply(RadioStatePacket packet) {
        active = packet.active();
        mode = packet.mode();
        group = packet.group();
        channel = packet.channel();
        message = packet.message();
    }

    public static boolean active() {
        return active;
    }

    public static RadioTransmissionMode mode() {
        return mode;
    }

    public static String group() {
        return group;
    }

    public static String channel() {
        return channel;
    }

    public static String message() {
        return message;
    }
}
