/*
 * Forwards a transmitting player's microphone audio to the other members of their radio group or
 * channel, through a voice chat API reached only by reflection on method names. Each microphone
 * event is checked against RadioTransmissionManager. If the sender is transmitting, one static
 * sound packet is built from the event's packet and sent to every receiver that is connected, in
 * an allowed world, in range and holding any required listen permission. Afterwards the event's
 * local proximity voice may be cancelled, depending on config. Any Exception inside an event is
 * caught and logged instead of propagating to the caller.
 */
package com.dravonix.genesisradiovoice.voice;

import com.dravonix.genesisradiovoice.GenesisRadioVoice;
import com.dravonix.genesisradiovoice.api.RadioProfile;
import com.dravonix.genesisradiovoice.api.RadioTransmissionMode;
import com.dravonix.genesisradiovoice.config.ConfigManager;
import com.dravonix.genesisradiovoice.server.RadioTransmissionManager;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;

public final class RadioVoiceBridge implements Consumer<Object> {
    /**
     * Volatile because it is written by setServerApi and read on whichever thread delivers
     * microphone events. It is only a fallback for events that carry no voice chat handle.
     */
    private volatile Object serverApi;

    public void setServerApi(Object serverApi) {
        this.serverApi = serverApi;
    }

    @Override
    public void accept(Object event) {
        this.handleMicrophoneEvent(event);
    }

    /**
     * Returns early, without cancelling proximity voice, when the sender has no usable connection,
     * has no UUID, is not transmitting, or no voice chat handle is available.
     */
    private void handleMicrophoneEvent(Object event) {
        try {
            GenesisRadioVoice voice = GenesisRadioVoice.instance();
            if (event == null || voice == null) {
                return;
            }
            Object voicechat = this.value(event, "getVoicechat");
            if (voicechat == null) {
                voicechat = this.serverApi;
            }
            if (voicechat == null) {
                return;
            }
            Object senderConnection = this.value(event, "getSenderConnection");
            if (!this.isUsable(senderConnection)) {
                return;
            }
            UUID senderId = this.playerUuid(
                this.connectionPlayer(senderConnection)
            );
            if (senderId == null) {
                return;
            }
            Optional<RadioTransmissionManager.ActiveTransmission> active =
                voice
                    .voiceManager()
                    .transmissions()
                    .active(senderId);
            if (active.isEmpty()) {
                return;
            }
            RadioTransmissionManager.ActiveTransmission transmission =
                active.get();
            // With no receivers at all, the proximity rule still applies, so a lone transmitter is
            // silenced locally the same way as one with listeners.
            Collection<UUID> receivers = this.receiversFor(transmission);
            if (receivers.isEmpty()) {
                this.cancelProximityIfConfigured(event);
                return;
            }
            // The packet is built once per event and reused for every receiver. A null packet ends
            // the event without forwarding or cancelling.
            Object packet = this.buildRadioPacket(
                event,
                senderId,
                transmission.mode(),
                transmission.profile()
            );
            if (packet == null) {
                return;
            }
            int forwarded = 0;
            for (UUID receiverId : receivers) {
                // The member list may contain the sender, who must not hear their own radio audio.
                if (senderId.equals(receiverId)) {
                    continue;
                }
                Object receiverConnection = this.connectionOf(
                    voicechat,
                    receiverId
                );
                // The three checks run in this order and stop at the first false, so range and
                // permission lookups happen only for usable connections.
                if (
                    this.isUsable(receiverConnection) &&
                    this.canReceive(
                        this.connectionPlayer(senderConnection),
                        this.connectionPlayer(receiverConnection),
                        transmission.profile()
                    ) &&
                    this.hasListenPermission(
                        receiverConnection,
                        transmission.profile()
                    )
                ) {
                    this.invokeByName(
                        voicechat,
                        "sendStaticSoundPacketTo",
                        receiverConnection,
                        packet
                    );
                    ++forwarded;
                }
            }
            // The counter grows once per event that reached at least one receiver, not once per
            // receiver.
            if (forwarded > 0) {
                RadioDebugManager.incrementForwardedPackets();
            }
            // Reached whether or not anyone actually received the audio.
            this.cancelProximityIfConfigured(event);
        } catch (Exception e) {
            this.log("Error reenviando voz por radio", e);
        }
    }

    /**
     * Channel mode reaches only players in the same group and channel; any other mode reaches the
     * whole group.
     */
    private Collection<UUID> receiversFor(
        RadioTransmissionManager.ActiveTransmission transmission
    ) {
        GenesisRadioVoice voice = GenesisRadioVoice.instance();
        RadioProfile profile = transmission.profile();
        if (transmission.mode().isChannel()) {
            return voice
                .voiceManager()
                .getPlayersInChannel(
                    profile.group(),
                    profile.channel()
                );
        }
        return voice
            .voiceManager()
            .getPlayersInGroup(profile.group());
    }

    /**
     * Converts the event's packet with staticSoundPacketBuilder and sets a channel id that stays
     * stable for this sender, mode, group and channel. The category is added only when it is
     * non-blank and the builder has a category method. Returns null when getPacket or
     * staticSoundPacketBuilder returns null.
     */
    private Object buildRadioPacket(
        Object event,
        UUID senderId,
        RadioTransmissionMode mode,
        RadioProfile profile
    ) throws ReflectiveOperationException {
        Object micPacket = this.value(event, "getPacket");
        if (micPacket == null) {
            return null;
        }
        Object builder = this.value(micPacket, "staticSoundPacketBuilder");
        if (builder == null) {
            return null;
        }
        this.invokeByName(
            builder,
            "channelId",
            this.channelIdFor(senderId, mode, profile)
        );
        if (
            this.category() instanceof String category &&
            !category.isBlank()
        ) {
            this.invokeByNameIfPresent(builder, "category", category);
        }
        return this.value(builder, "build");
    }

    /**
     * Returns an empty string when no mod instance exists, which buildRadioPacket treats as no
     * category.
     */
    private Object category() {
        GenesisRadioVoice voice = GenesisRadioVoice.instance();
        if (voice == null) {
            return "";
        }
        return voice.config().string("voicechat.category", "");
    }

    private Object connectionOf(
        Object voicechat,
        UUID playerId
    ) throws ReflectiveOperationException {
        return this.invokeByName(voicechat, "getConnectionOf", playerId);
    }

    /**
     * A connection is usable when it has a player and is not disabled. Unless
     * voicechat.require-connected-voicechat-client is set to false, it must also be installed and
     * connected. With no config available, the client requirement stays on.
     */
    private boolean isUsable(
        Object connection
    ) throws ReflectiveOperationException {
        if (
            connection == null ||
            this.connectionPlayer(connection) == null
        ) {
            return false;
        }
        GenesisRadioVoice voice = GenesisRadioVoice.instance();
        ConfigManager config =
            voice == null ? null : voice.config();
        boolean requireClient =
            config == null ||
            config.bool(
                "voicechat.require-connected-voicechat-client",
                true
            );
        if (
            requireClient &&
            (!this.boolValue(connection, "isInstalled") ||
                !this.boolValue(connection, "isConnected"))
        ) {
            return false;
        }
        return !this.boolValue(connection, "isDisabled");
    }

    private Object connectionPlayer(
        Object connection
    ) throws ReflectiveOperationException {
        return connection == null
            ? null
            : this.value(connection, "getPlayer");
    }

    private UUID playerUuid(
        Object player
    ) throws ReflectiveOperationException {
        if (player == null) {
            return null;
        }
        // A getUuid result that is not a UUID, including null, is treated as no player.
        return this.value(player, "getUuid") instanceof UUID uuid
            ? uuid
            : null;
    }

    /**
     * The world rule comes first: voicechat.allow-cross-world-radio decides cross-world reception
     * and defaults to radio.allow-global-transmit. Then global transmit or a negative range
     * accepts any distance, and missing positions also pass.
     */
    private boolean canReceive(
        Object sender,
        Object receiver,
        RadioProfile profile
    ) throws ReflectiveOperationException {
        ConfigManager config = GenesisRadioVoice.instance().config();
        boolean allowGlobal = config.bool(
            "radio.allow-global-transmit",
            false
        );
        if (
            !config.bool(
                "voicechat.allow-cross-world-radio",
                allowGlobal
            ) &&
            !this.sameLevel(sender, receiver)
        ) {
            return false;
        }
        double configuredRange = this.configuredRange(config);
        if (allowGlobal || configuredRange < 0.0) {
            return true;
        }
        Object senderPosition = this.value(sender, "getPosition");
        Object receiverPosition = this.value(receiver, "getPosition");
        if (senderPosition == null || receiverPosition == null) {
            return true;
        }
        double dx =
            this.doubleValue(senderPosition, "getX") -
            this.doubleValue(receiverPosition, "getX");
        double dy =
            this.doubleValue(senderPosition, "getY") -
            this.doubleValue(receiverPosition, "getY");
        double dz =
            this.doubleValue(senderPosition, "getZ") -
            this.doubleValue(receiverPosition, "getZ");
        // Compares squared distances, so no square root is needed. With range 100 and offsets 60,
        // 0 and 80 the sum is 10000, exactly on the limit, so the receiver is accepted.
        return (
            dx * dx + dy * dy + dz * dz <=
            configuredRange * configuredRange
        );
    }

    /**
     * NaN as the default separates "no value" from any real distance; in that case
     * radio.default-range is used, and its default of -1 means no range limit in canReceive.
     */
    private double configuredRange(ConfigManager config) {
        double maxDistance = config.decimal(
            "voicechat.max-radio-distance",
            Double.NaN
        );
        if (!Double.isNaN(maxDistance)) {
            return maxDistance;
        }
        return config.decimal("radio.default-range", -1.0);
    }

    /**
     * An unknown level on either side counts as the same world, so a failed level lookup does not
     * block reception.
     */
    private boolean sameLevel(
        Object sender,
        Object receiver
    ) throws ReflectiveOperationException {
        Object senderLevel = this.unwrapLevel(
            this.value(sender, "getServerLevel")
        );
        Object receiverLevel = this.unwrapLevel(
            this.value(receiver, "getServerLevel")
        );
        return (
            senderLevel == null ||
            receiverLevel == null ||
            senderLevel == receiverLevel ||
            senderLevel.equals(receiverLevel)
        );
    }

    /**
     * Calls getServerLevel on the level object and uses the result when it is non-null, otherwise
     * the object itself, so both sides are compared at the same depth.
     */
    private Object unwrapLevel(
        Object level
    ) throws ReflectiveOperationException {
        if (level == null) {
            return null;
        }
        Object inner = this.value(level, "getServerLevel");
        return inner == null ? level : inner;
    }

    /**
     * Off unless permissions.require-listen-permission is true; otherwise the receiver needs
     * prefix.group.channel or prefix.group.*, with names normalized. For group "Red Team", channel
     * "Alpha" and the default prefix, the nodes are genesisradio.voice.listen.red-team.alpha and
     * genesisradio.voice.listen.red-team.*.
     */
    private boolean hasListenPermission(
        Object connection,
        RadioProfile profile
    ) throws ReflectiveOperationException {
        ConfigManager config = GenesisRadioVoice.instance().config();
        if (!config.bool("permissions.require-listen-permission", false)) {
            return true;
        }
        Object player = this.value(
            this.connectionPlayer(connection),
            "getPlayer"
        );
        if (player == null) {
            return false;
        }
        String prefix = config.string(
            "permissions.listen-channel-prefix",
            "genesisradio.voice.listen"
        );
        return (
            this.hasPermission(
                player,
                prefix +
                "." +
                this.normalize(profile.group()) +
                "." +
                this.normalize(profile.channel())
            ) ||
            this.hasPermission(
                player,
                prefix + "." + this.normalize(profile.group()) + ".*"
            )
        );
    }

    /**
     * Only a Boolean true result grants the permission; any other return value denies it.
     */
    private boolean hasPermission(
        Object player,
        String permission
    ) throws ReflectiveOperationException {
        return this.invokeByName(
            player,
            "hasPermission",
            permission
        ) instanceof Boolean granted &&
        granted;
    }

    /**
     * Cancels when voicechat.cancel-local-voice-while-radio is true, or when
     * simple-voice-chat.cancel-proximity-while-transmitting is true and
     * radio.allow-normal-proximity-voice is false. With all defaults, nothing is cancelled.
     */
    private void cancelProximityIfConfigured(
        Object event
    ) throws ReflectiveOperationException {
        ConfigManager config = GenesisRadioVoice.instance().config();
        boolean allowNormal = config.bool(
            "radio.allow-normal-proximity-voice",
            true
        );
        if (
            !config.bool(
                "voicechat.cancel-local-voice-while-radio",
                false
            ) &&
            (!config.bool(
                "simple-voice-chat.cancel-proximity-while-transmitting",
                false
            ) ||
                allowNormal)
        ) {
            return;
        }
        if (
            this.invokeByName(event, "cancel") instanceof Boolean cancelled &&
            cancelled
        ) {
            RadioDebugManager.incrementCancelledProximityPackets();
        }
    }

    /**
     * nameUUIDFromBytes gives a name-based UUID, so all events from one sender in one mode, group
     * and channel share a channel id. Changing any of those parts gives a new id.
     */
    private UUID channelIdFor(
        UUID senderId,
        RadioTransmissionMode mode,
        RadioProfile profile
    ) {
        return UUID.nameUUIDFromBytes(
            (
                "genesisradiovoice:" +
                senderId +
                ":" +
                mode.name() +
                ":" +
                profile.group() +
                ":" +
                profile.channel()
            ).getBytes(StandardCharsets.UTF_8)
        );
    }

    /**
     * Example: " Red Team " becomes "red-team", and null becomes an empty string.
     */
    private String normalize(String value) {
        return value == null
            ? ""
            : value
                .trim()
                .toLowerCase(Locale.ROOT)
                .replace(' ', '-');
    }

    /**
     * Any result other than Boolean true, including null, reads as false.
     */
    private boolean boolValue(
        Object target,
        String name
    ) throws ReflectiveOperationException {
        return this.value(target, name) instanceof Boolean flag && flag;
    }

    /**
     * A non-Number result reads as 0.0, so a null coordinate counts as zero.
     */
    private double doubleValue(
        Object target,
        String name
    ) throws ReflectiveOperationException {
        return this.value(target, name) instanceof Number number
            ? number.doubleValue()
            : 0.0;
    }

    private Object value(
        Object target,
        String name
    ) throws ReflectiveOperationException {
        return this.invokeByName(target, name);
    }

    /**
     * Same as invokeByName, but returns null instead of throwing when no method fits; it is used
     * for optional builder methods.
     */
    private Object invokeByNameIfPresent(
        Object target,
        String name,
        Object... args
    ) throws ReflectiveOperationException {
        Method method = this.findMethod(target.getClass(), name, args);
        if (method == null) {
            return null;
        }
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /**
     * Throws NoSuchMethodException when no method matches the name and arguments. setAccessible
     * lets declared non-public methods found by findMethod be called.
     */
    private Object invokeByName(
        Object target,
        String name,
        Object... args
    ) throws ReflectiveOperationException {
        Method method = this.findMethod(target.getClass(), name, args);
        if (method == null) {
            throw new NoSuchMethodException(
                target.getClass().getName() + "#" + name
            );
        }
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /**
     * Public methods, including inherited ones, are searched first, then the declared methods of
     * the class and each superclass. The first method whose name, parameter count and argument
     * types fit is returned, so among fitting overloads the reflection order decides.
     */
    private Method findMethod(
        Class<?> type,
        String name,
        Object[] args
    ) {
        for (Method method : type.getMethods()) {
            if (this.matches(method, name, args)) {
                return method;
            }
        }
        for (Class<?> current = type; current != null; current =
            current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (this.matches(method, name, args)) {
                    return method;
                }
            }
        }
        return null;
    }

    private boolean matches(
        Method method,
        String name,
        Object[] args
    ) {
        // A null argument fits any parameter type, and a primitive parameter is checked against
        // its wrapper class, so an Integer argument fits an int parameter.
        if (
            !method.getName().equals(name) ||
            method.getParameterCount() != args.length
        ) {
            return false;
        }
        Class<?>[] parameterTypes = method.getParameterTypes();
        for (int i = 0; i < parameterTypes.length; ++i) {
            if (
                args[i] != null &&
                !this.wrap(parameterTypes[i]).isInstance(args[i])
            ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Boxes the type so isInstance can test a boxed argument; the one primitive left after these
     * checks, void, maps to Void.
     */
    private Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == Boolean.TYPE) {
            return Boolean.class;
        }
        if (type == Integer.TYPE) {
            return Integer.class;
        }
        if (type == Long.TYPE) {
            return Long.class;
        }
        if (type == Double.TYPE) {
            return Double.class;
        }
        if (type == Float.TYPE) {
            return Float.class;
        }
        if (type == Byte.TYPE) {
            return Byte.class;
        }
        if (type == Short.TYPE) {
            return Short.class;
        }
        if (type == Character.TYPE) {
            return Character.class;
        }
        return Void.class;
    }

    /**
     * When any of debug, settings.debug or general.debug is true, the full stack trace is logged.
     * Otherwise only one line with the exception class and message is logged.
     */
    private void log(String message, Exception e) {
        GenesisRadioVoice voice = GenesisRadioVoice.instance();
        boolean debug =
            voice != null &&
            (voice.config().bool("debug", false) ||
                voice.config().bool("settings.debug", false) ||
                voice.config().bool("general.debug", false));
        if (debug) {
            GenesisRadioVoice.LOGGER.log(Level.WARNING, message, e);
        } else {
            GenesisRadioVoice.LOGGER.warning(
                message +
                ": " +
                e.getClass().getSimpleName() +
                " - " +
                e.getMessage()
            );
        }
    }
}
