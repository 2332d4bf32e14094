// Stand-in for Forge's SimpleChannel. A packet is encoded with its discriminator, carried as bytes to the
// other side, decoded there and handled with that side's context; the stand-in server is the transport.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    /** Carries packets between the sides; set by the stand-in server. */
    public interface Transport {
        void toServer(SimpleChannel channel, byte[] data);

        void toClient(SimpleChannel channel, ServerPlayer player, byte[] data);
    }

    public static Transport transport;

    private record Message<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byId = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation name() {
        return name;
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
            Optional<NetworkDirection> networkDirection) {
        Message<M> message = new Message<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        byType.put(messageType, message);
        byId.put(index, message);
    }

    public <M> void sendToServer(M message) {
        transport.toServer(this, encode(message, NetworkDirection.PLAY_TO_SERVER));
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        transport.toClient(this, target.player(), encode(message, NetworkDirection.PLAY_TO_CLIENT));
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M message, NetworkDirection direction) {
        Message<M> registered = (Message<M>) byType.get(message.getClass());
        if (registered == null || registered.direction().filter(d -> d != direction).isPresent()) {
            throw new IllegalArgumentException("Packet " + message.getClass().getName() + " is not registered for " + direction);
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        buffer.writeByte(registered.id());
        registered.encoder().accept(message, buffer);
        return buffer.toByteArray();
    }

    /** Decodes a packet on the receiving side; the handler runs with the given context, if any. */
    @SuppressWarnings("unchecked")
    public Object receive(byte[] data, NetworkEvent.Context context) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(data);
        // The id is read as a signed byte, so 128 comes back as -128 and finds no message; Forge
        // reads it unsigned. An unknown id fails on the next line here, while Forge logs it and
        // drops the packet.
        Message<Object> message = (Message<Object>) byId.get((int) buffer.readByte());
        Object packet = message.decoder().apply(buffer);
        if (context != null) {
            message.handler().accept(packet, () -> context);
        }
        return packet;
    }
}
