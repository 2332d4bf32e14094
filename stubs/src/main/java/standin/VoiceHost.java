// Stand-in for Simple Voice Chat's voice server: each joined player's voice client (installed and connected
// unless "novoice"), microphone packets dispatched to the plugins, radio audio and nearby (proximity) voice
// heard within 48 blocks in the same level unless the packet event was cancelled.
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.ServerLevel;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;
import de.maxhenkel.voicechat.plugins.PluginManager;

import net.minecraft.server.level.ServerPlayer;

public final class VoiceHost implements VoicechatServerApi {
    private static final double PROXIMITY_RANGE = 48.0;

    private final Map<UUID, Connection> connections = new ConcurrentHashMap<>();
    private final java.util.function.Function<ServerPlayer, Object> platformPlayer;
    private boolean running;

    /** platformPlayer: what a voice player's getPlayer() answers (the Minecraft or the Bukkit player). */
    public VoiceHost(java.util.function.Function<ServerPlayer, Object> platformPlayer) {
        this.platformPlayer = platformPlayer;
    }

    /** Simple Voice Chat for Forge: its plugins are the mod's @ForgeVoicechatPlugin classes. */
    public static VoiceHost forge(java.util.List<Class<?>> modClasses) throws ReflectiveOperationException {
        VoiceHost voice = new VoiceHost(player -> player);
        for (Class<?> type : modClasses) {
            if (type.isAnnotationPresent(de.maxhenkel.voicechat.api.ForgeVoicechatPlugin.class)) {
                PluginManager.instance().register((de.maxhenkel.voicechat.api.VoicechatPlugin) type.getConstructor().newInstance(), voice);
            }
        }
        return voice;
    }

    /** Simple Voice Chat as the Bukkit plugin "voicechat", with its service in the services manager. */
    public static VoiceHost bukkit(BukkitHost bukkit) {
        VoiceHost voice = new VoiceHost(bukkit::player);
        bukkit.addPlugin("voicechat", "2.6.17");
        bukkit.getServicesManager().register(de.maxhenkel.voicechat.api.BukkitVoicechatService.class, new VoicechatBukkitService(voice));
        return voice;
    }

    public void start() {
        running = true;
        Console.out("* Voice chat server started");
        PluginManager.instance().dispatch(VoicechatServerStartedEvent.class, new Events.Started(this));
    }

    public void stop() {
        if (running) {
            running = false;
            Console.out("* Voice chat server stopped");
            PluginManager.instance().dispatch(VoicechatServerStoppedEvent.class, new Events.Stopped());
        }
    }

    public void join(ServerPlayer player, boolean voiceClient) {
        connections.put(player.m_20148_(), new Connection(new VoicePlayer(player, platformPlayer.apply(player)), voiceClient));
    }

    public void quit(ServerPlayer player) {
        if (connections.remove(player.m_20148_()) != null && running) {
            PluginManager.instance().dispatch(PlayerDisconnectedEvent.class, new Events.Disconnected(player.m_20148_()));
        }
    }

    public void speak(ServerPlayer speaker) {
        Connection connection = connections.get(speaker.m_20148_());
        if (!running || connection == null || !connection.isConnected()) {
            Console.out("* " + Server.name(speaker) + " has no connected voice client");
            return;
        }
        Events.Microphone event = new Events.Microphone(connection, new Packet(speaker, null, null), this);
        if (PluginManager.instance().dispatch(MicrophonePacketEvent.class, event)) {
            return;
        }
        for (Connection listener : connections.values()) {
            ServerPlayer player = listener.getPlayer().player;
            double dx = player.x - speaker.x;
            double dy = player.y - speaker.y;
            double dz = player.z - speaker.z;
            if (player != speaker && listener.isConnected() && player.level == speaker.level
                    && dx * dx + dy * dy + dz * dz <= PROXIMITY_RANGE * PROXIMITY_RANGE) {
                Console.out("[" + Server.name(player) + "] hears " + Server.name(speaker) + " nearby");
            }
        }
    }

    @Override
    public VoicechatConnection getConnectionOf(UUID playerUuid) {
        return running ? connections.get(playerUuid) : null;
    }

    @Override
    public void sendStaticSoundPacketTo(VoicechatConnection connection, StaticSoundPacket packet) {
        Packet sound = (Packet) packet;
        Console.out("[" + Server.name(((VoicePlayer) connection.getPlayer()).player) + "] hears " + Server.name(sound.speaker)
                + " on the radio (channel " + sound.channelId + (sound.category == null ? "" : ", category " + sound.category) + ")");
    }

    /** A player's voice client. */
    public static final class Connection implements VoicechatConnection {
        private final VoicePlayer player;
        private final boolean connected;

        Connection(VoicePlayer player, boolean connected) {
            this.player = player;
            this.connected = connected;
        }

        @Override
        public VoicePlayer getPlayer() {
            return player;
        }

        @Override
        public boolean isInstalled() {
            // Installed answers the same flag as connected, so a player who joined with novoice
            // counts as not having the mod at all, whereas Simple Voice Chat tells an installed
            // client that is not connected apart from a missing one.
            return connected;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isDisabled() {
            // Always false here, whereas a real player can disable voice chat in the client.
            return false;
        }
    }

    /** Voice chat's view of a player. */
    public static final class VoicePlayer implements de.maxhenkel.voicechat.api.ServerPlayer {
        final ServerPlayer player;
        private final Object platform;

        VoicePlayer(ServerPlayer player, Object platform) {
            this.player = player;
            this.platform = platform;
        }

        @Override
        public UUID getUuid() {
            return player.m_20148_();
        }

        @Override
        public ServerLevel getServerLevel() {
            return new Level(player.level);
        }

        @Override
        public Position getPosition() {
            return new Point(player.x, player.y, player.z);
        }

        @Override
        public Object getPlayer() {
            return platform;
        }
    }

    public record Level(Object getServerLevel) implements ServerLevel {
    }

    public record Point(double getX, double getY, double getZ) implements Position {
    }

    /** Audio from a speaker's microphone; its builder makes the radio (static sound) packet. */
    public static final class Packet implements MicrophonePacket, StaticSoundPacket, StaticSoundPacket.Builder<Packet> {
        private final ServerPlayer speaker;
        private UUID channelId;
        private String category;

        Packet(ServerPlayer speaker, UUID channelId, String category) {
            this.speaker = speaker;
            this.channelId = channelId;
            this.category = category;
        }

        @Override
        public Packet staticSoundPacketBuilder() {
            return new Packet(speaker, UUID.randomUUID(), null);
        }

        @Override
        public Packet channelId(UUID channelId) {
            this.channelId = channelId;
            return this;
        }

        @Override
        public Packet category(String category) {
            this.category = category;
            return this;
        }

        @Override
        public StaticSoundPacket build() {
            return new Packet(speaker, channelId, category);
        }

        @Override
        public UUID getChannelId() {
            return channelId;
        }
    }
}
