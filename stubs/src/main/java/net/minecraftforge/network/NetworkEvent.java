// Stand-in for Forge's NetworkEvent.Context: what a packet handler gets on the receiving side.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private final Consumer<Runnable> thread;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender, Consumer<Runnable> thread) {
            this.direction = direction;
            this.sender = sender;
            this.thread = thread;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** The sending player on the server side, null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        public CompletableFuture<Void> enqueueWork(Runnable work) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            thread.accept(() -> {
                work.run();
                done.complete(null);
            });
            return done;
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }
    }
}
