/*
 * Client-to-server message saying that a radio key was pressed or released for a transmission
 * mode. The server handler runs on the main thread. A press starts the sender's transmission in
 * that mode, and a release stops it.
 */
package com.dravonix.genesisradiovoice.network;

import com.dravonix.genesisradiovoice.GenesisRadioVoice;
import com.dravonix.genesisradiovoice.api.RadioTransmissionMode;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record RadioKeyPacket(RadioTransmissionMode mode, boolean pressed) {
    /**
     * The field order written here must match the read order in decode: mode first, then the
     * pressed flag.
     */
    public static void encode(RadioKeyPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.mode);
        buffer.writeBoolean(packet.pressed);
    }

    public static RadioKeyPacket decode(FriendlyByteBuf buffer) {
        return new RadioKeyPacket(
                buffer.m_130066_(RadioTransmissionMode.class),
                buffer.readBoolean()
        );
    }

    public static void handle(RadioKeyPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work is queued so that the voice manager is called on the main server thread, not
        // the network thread.
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // Nothing happens when the context has no sending player.
            if (sender == null) return;

            if (GenesisRadioVoice.instance() == null) return;

            if (packet.pressed()) {
                GenesisRadioVoice.instance().voiceManager().startTransmission(sender, packet.mode());
            } else {
                // The release path ignores the mode in the packet and stops whatever transmission
                // the sender has.
                GenesisRadioVoice.instance().voiceManager().stopTransmission(sender, false);
            }
        });
        // The packet is marked handled at once, even if the queued work later returns early.
        context.setPacketHandled(true);
    }
}
