// Stand-in for Simple Voice Chat's event implementations.
package standin;

import java.util.UUID;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

public final class Events {
    private Events() {
    }

    /** An event that cannot be cancelled. */
    public static class Plain implements Event {
        @Override
        public boolean isCancellable() {
            return false;
        }

        @Override
        public boolean cancel() {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }
    }

    public static final class Microphone implements MicrophonePacketEvent {
        private final VoicechatConnection sender;
        private final MicrophonePacket packet;
        private final VoicechatServerApi api;
        private boolean cancelled;

        Microphone(VoicechatConnection sender, MicrophonePacket packet, VoicechatServerApi api) {
            this.sender = sender;
            this.packet = packet;
            this.api = api;
        }

        @Override
        public boolean isCancellable() {
            return true;
        }

        @Override
        public boolean cancel() {
            cancelled = true;
            return true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public VoicechatConnection getSenderConnection() {
            return sender;
        }

        @Override
        public MicrophonePacket getPacket() {
            return packet;
        }

        @Override
        public VoicechatServerApi getVoicechat() {
            return api;
        }
    }

    public static final class Disconnected extends Plain implements PlayerDisconnectedEvent {
        private final UUID playerUuid;

        Disconnected(UUID playerUuid) {
            this.playerUuid = playerUuid;
        }

        @Override
        public UUID getPlayerUuid() {
            return playerUuid;
        }
    }

    public static final class Started extends Plain implements VoicechatServerStartedEvent {
        private final VoicechatServerApi api;

        Started(VoicechatServerApi api) {
            this.api = api;
        }

        @Override
        public VoicechatServerApi getVoicechat() {
            return api;
        }
    }

    public static final class Stopped extends Plain implements VoicechatServerStoppedEvent {
    }
}
