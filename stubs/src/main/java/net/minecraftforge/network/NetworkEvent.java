// Stand-in for Forge's NetworkEvent.Context: what a packet handler gets on the receiving side.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final ServerPlayer sender;
        private final Consumer<Runnable> thread;

        public Context(ServerPlayer sender, Consumer<Runnable> thread) {
            this.sender = sender;
            this.thread = thread;
        }

        /** The sending player on the server side, null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        public CompletableFuture<Void> enqueueWork(Runnable work) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            // Always queued here; Forge runs the work at once when already on that thread.
            thread.accept(() -> {
                work.run();
                done.complete(null);
            });
            return done;
        }

        public void setPacketHandled(boolean packetHandled) {
            // The stand-in's transport needs no answer: every registered packet has a handler.
        }
    }
}
