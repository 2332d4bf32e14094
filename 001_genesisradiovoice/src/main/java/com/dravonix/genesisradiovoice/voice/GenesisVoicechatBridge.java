/*
 * Forwards a talking player's microphone audio over the radio, as a Simple Voice Chat plugin,
 * while that player has an active radio transmission. Each microphone packet is rebuilt as a
 * static sound packet. It goes to the players in the transmission's group, or in its group and
 * channel, after per-receiver connection, world, distance and listen-permission checks. The server
 * API reference is stored on initialize or on the start event and cleared on the stop event.
 * Counters and the last error go to VoicechatBridgeStatus, and local proximity voice can be
 * cancelled by configuration.
 */
package com.dravonix.genesisradiovoice.voice;

import com.dravonix.genesisradiovoice.GenesisRadioVoice;
import com.dravonix.genesisradiovoice.api.RadioProfile;
import com.dravonix.genesisradiovoice.api.RadioTransmissionMode;
import com.dravonix.genesisradiovoice.config.ConfigManager;
import com.dravonix.genesisradiovoice.server.RadioTransmissionManager;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;

@ForgeVoicechatPlugin
public final class GenesisVoicechatBridge implements VoicechatPlugin {
    /**
     * Volatile so that a value set or cleared by the start and stop events is seen by the
     * microphone handler; it is null until initialize gets a server API or the start event fires,
     * and null again after the stop event.
     */
    private volatile VoicechatServerApi api;

    /**
     * Marking here reports the plugin as loaded as soon as it is constructed, before initialize
     * runs.
     */
    public GenesisVoicechatBridge() {
        VoicechatBridgeStatus.markPluginLoaded();
    }

    @Override
    public String getPluginId() {
        return "genesisradiovoice";
    }

    @Override
    public void initialize(VoicechatApi api) {
        VoicechatBridgeStatus.markPluginLoaded();
        // Only a server-side API is kept; any other API leaves the field and the availability flag
        // unchanged.
        if (api instanceof VoicechatServerApi serverApi) {
            this.api = serverApi;
            VoicechatBridgeStatus.markApiAvailable(true);
        }
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(VoicechatServerStartedEvent.class, this::onVoicechatStarted);
        registration.registerEvent(VoicechatServerStoppedEvent.class, this::onVoicechatStopped);
        registration.registerEvent(PlayerDisconnectedEvent.class, this::onPlayerDisconnected);
        // The microphone handler is the only one registered with an explicit priority, 100.
        registration.registerEvent(MicrophonePacketEvent.class, this::onMicrophonePacket, 100);
        VoicechatBridgeStatus.markEventsRegistered();
    }

    public static long forwardedPackets() {
        return VoicechatBridgeStatus.forwardedPackets();
    }

    public static long cancelledProximityPackets() {
        return VoicechatBridgeStatus.cancelledProximityPackets();
    }

    private void onVoicechatStarted(VoicechatServerStartedEvent event) {
        this.api = event.getVoicechat();
        VoicechatBridgeStatus.markApiAvailable(true);
        GenesisRadioVoice.LOGGER.info("Simple Voice Chat detectado. GenesisRadioVoice reenviara audio por radio.");
    }

    private void onVoicechatStopped(VoicechatServerStoppedEvent event) {
        // Clearing the API and then stopping every transmission means no transmission is still
        // active once voice chat restarts.
        this.api = null;
        VoicechatBridgeStatus.markApiAvailable(false);
        if (GenesisRadioVoice.instance() != null) {
            GenesisRadioVoice.instance().voiceManager().stopAll();
        }
    }

    private void onPlayerDisconnected(PlayerDisconnectedEvent event) {
        if (GenesisRadioVoice.instance() == null) {
            return;
        }
        // Ends any transmission of the leaving player so it does not stay active after they
        // disconnect.
        GenesisRadioVoice.instance().voiceManager().transmissions().stop(event.getPlayerUuid());
    }

    private void onMicrophonePacket(MicrophonePacketEvent event) {
        // Any exception is recorded and logged here instead of propagating out of the voice chat
        // event.
        try {
            // Falls back to the event's API when the field is still null, for example before the
            // start event has fired.
            VoicechatServerApi serverApi = this.api != null ? this.api : event.getVoicechat();
            if (serverApi == null || GenesisRadioVoice.instance() == null) {
                return;
            }

            VoicechatConnection senderConnection = event.getSenderConnection();
            if (!isUsable(senderConnection)) {
                return;
            }

            UUID senderId = senderConnection.getPlayer().getUuid();
            Optional<RadioTransmissionManager.ActiveTransmission> active = GenesisRadioVoice.instance()
                .voiceManager()
                .transmissions()
                .active(senderId);
            if (active.isEmpty()) {
                return;
            }

            RadioTransmissionManager.ActiveTransmission transmission = active.get();
            Collection<UUID> receivers = receiversFor(transmission);
            // Proximity voice can still be cancelled with nobody to receive, so a lone transmitter
            // is also silenced locally when configured.
            if (receivers.isEmpty()) {
                cancelProximityIfConfigured(event);
                return;
            }

            MicrophonePacket microphonePacket = event.getPacket();
            // A single packet is built per microphone packet and reused for every receiver.
            StaticSoundPacket radioPacket = microphonePacket.staticSoundPacketBuilder()
                .channelId(channelIdFor(senderId, transmission.mode(), transmission.profile()))
                .build();

            int sent = 0;
            for (UUID receiverId : receivers) {
                // The receiver list can include the sender, who is skipped so they do not hear
                // their own voice.
                if (senderId.equals(receiverId)) {
                    continue;
                }
                VoicechatConnection receiverConnection = serverApi.getConnectionOf(receiverId);
                if (!isUsable(receiverConnection)) {
                    continue;
                }
                if (!canReceive(senderConnection.getPlayer(), receiverConnection.getPlayer(), transmission.profile())) {
                    continue;
                }
                if (!hasListenPermission(receiverConnection, transmission.profile())) {
                    continue;
                }
                serverApi.sendStaticSoundPacketTo(receiverConnection, radioPacket);
                sent++;
            }

            // Counts microphone packets delivered to at least one receiver, not individual sends:
            // a packet sent to three players adds 1.
            if (sent > 0) {
                VoicechatBridgeStatus.incrementForwardedPackets();
            }
            // Cancellation is applied whether or not any receiver got the packet.
            cancelProximityIfConfigured(event);
        } catch (Exception exception) {
            VoicechatBridgeStatus.recordError("Error reenviando voz por radio", exception);
            GenesisRadioVoice.LOGGER.log(Level.WARNING, "Error reenviando voz por radio", exception);
        }
    }

    /**
     * Channel-mode transmissions reach only the players in the profile's group and channel; any
     * other mode reaches the whole group.
     */
    private Collection<UUID> receiversFor(RadioTransmissionManager.ActiveTransmission transmission) {
        RadioProfile profile = transmission.profile();
        if (transmission.mode().isChannel()) {
            return GenesisRadioVoice.instance().voiceManager().getPlayersInChannel(profile.group(), profile.channel());
        }
        return GenesisRadioVoice.instance().voiceManager().getPlayersInGroup(profile.group());
    }

    /**
     * A connection is usable only with a non-null player, and it must not be disabled. The client
     * must also be installed and connected unless the config explicitly turns that requirement
     * off; with no config loaded the requirement applies.
     */
    private boolean isUsable(VoicechatConnection connection) {
        if (connection == null || connection.getPlayer() == null) {
            return false;
        }
        ConfigManager config = GenesisRadioVoice.instance() == null ? null : GenesisRadioVoice.instance().config();
        boolean requireConnected = config == null || config.bool("voicechat.require-connected-voicechat-client", true);
        if (requireConnected && (!connection.isInstalled() || !connection.isConnected())) {
            return false;
        }
        return !connection.isDisabled();
    }

    /**
     * The cross-world check runs only when both levels are known, comparing the underlying level
     * objects by identity. The distance limit is off when it is negative (default -1) or when
     * either position is missing. Squared values are compared to avoid a square root: with a limit
     * of 100 and offsets 60, 0, 80, the sum is 3600 + 6400 = 10000, which is ≤ 10000, so the
     * receiver is accepted.
     */
    private boolean canReceive(ServerPlayer sender, ServerPlayer receiver, RadioProfile profile) {
        ConfigManager config = GenesisRadioVoice.instance().config();
        if (!config.bool("voicechat.allow-cross-world-radio", true) && sender.getServerLevel() != null && receiver.getServerLevel() != null
            && sender.getServerLevel().getServerLevel() != receiver.getServerLevel().getServerLevel()) {
            return false;
        }

        double maxDistance = config.decimal("voicechat.max-radio-distance", -1.0);
        if (maxDistance < 0 || sender.getPosition() == null || receiver.getPosition() == null) {
            return true;
        }

        double dx = sender.getPosition().getX() - receiver.getPosition().getX();
        double dy = sender.getPosition().getY() - receiver.getPosition().getY();
        double dz = sender.getPosition().getZ() - receiver.getPosition().getZ();
        return (dx * dx + dy * dy + dz * dz) <= (maxDistance * maxDistance);
    }

    /**
     * Denies listening whenever it cannot check: a player object that is not a Minecraft server
     * player, or any exception, gives false. The exception is only logged when settings.debug is
     * on.
     */
    private boolean hasListenPermission(VoicechatConnection connection, RadioProfile profile) {
        try {
            Object rawPlayer = connection.getPlayer().getPlayer();
            if (!(rawPlayer instanceof net.minecraft.server.level.ServerPlayer player)) {
                return false;
            }
            return GenesisRadioVoice.instance().voiceManager().permissions().canListen(player, profile.group(), profile.channel());
        } catch (Exception exception) {
            VoicechatBridgeStatus.recordError("No se pudo validar permiso de escucha de radio", exception);
            if (GenesisRadioVoice.instance() != null && GenesisRadioVoice.instance().config().bool("settings.debug", false)) {
                GenesisRadioVoice.LOGGER.log(Level.INFO, "No se pudo validar permiso de escucha de radio", exception);
            }
            return false;
        }
    }

    /**
     * Cancels when voicechat.cancel-local-voice-while-radio is on, or when
     * simple-voice-chat.cancel-proximity-while-transmitting is on and
     * radio.allow-normal-proximity-voice is off. The counter rises only if event.cancel() reports
     * success.
     */
    private void cancelProximityIfConfigured(MicrophonePacketEvent event) {
        ConfigManager config = GenesisRadioVoice.instance().config();
        boolean allowNormalProximity = config.bool("radio.allow-normal-proximity-voice", true);
        boolean shouldCancel = config.bool("voicechat.cancel-local-voice-while-radio", false)
            || (config.bool("simple-voice-chat.cancel-proximity-while-transmitting", false) && !allowNormalProximity);
        if (shouldCancel && event.cancel()) {
            VoicechatBridgeStatus.incrementCancelledProximityPackets();
        }
    }

    /**
     * A name-based UUID built from sender, mode, group and channel gives every packet of one
     * transmission the same channel ID; changing the mode or channel yields a different ID.
     */
    private UUID channelIdFor(UUID senderId, RadioTransmissionMode mode, RadioProfile profile) {
        String raw = "genesisradiovoice:" + senderId + ":" + mode.name() + ":" + profile.group() + ":" + profile.channel();
        return UUID.nameUUIDFromBytes(raw.getBytes(StandardCharsets.UTF_8));
    }
}
