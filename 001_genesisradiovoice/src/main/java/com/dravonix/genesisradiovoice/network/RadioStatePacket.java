/*
 * Server-to-client snapshot of one player's radio: an active flag, the transmission mode, and
 * group, channel and message text. The client hands it to ClientRadioState.apply.
 */
package com.dravonix.genesisradiovoice.network;

import com.dravonix.genesisradiovoice.api.RadioTransmissionMode;
import com.dravonix.genesisradiovoice.client.ClientRadioState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record RadioStatePacket(
        boolean active,
        RadioTransmissionMode mode,
        String group,
        String channel,
        String message
) {
    /**
     * The writes here must stay in step with decode: boolean, mode, then group, channel and
     * message, in that order.
     */
    public static void encode(RadioStatePacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.active);
        buffer.m_130068_(packet.mode);
        buffer.m_130070_(packet.group);
        buffer.m_130070_(packet.channel);
        buffer.m_130070_(packet.message);
    }

    public static RadioStatePacket decode(FriendlyByteBuf buffer) {
        return new RadioStatePacket(
                buffer.readBoolean(),
                buffer.m_130066_(RadioTransmissionMode.class),
                buffer.m_130136_(256),
                buffer.m_130136_(256),
                buffer.m_130136_(512)
        );
    }

    public static void handle(RadioStatePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor runs the apply call only on the client dist, so the server never executes
        // ClientRadioState code. enqueueWork moves the call onto the main thread.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientRadioState.apply(packet)));
        context.setPacketHandled(true);
    }
}
