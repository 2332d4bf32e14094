/*
 * Runs push-to-talk radio transmissions for server players and serves the public radio voice API.
 * startTransmission checks, in a fixed order, config, the voice chat bridge, permissions, the
 * player's group profile, radio item ownership and the GenesisRadio hook. It then records the
 * transmission with the transmission manager and notifies the player by chat, HUD packet and
 * sound; stopTransmission reverses this. A per-player map of last start times throttles repeated
 * starts. Most API methods delegate to the group, permission and item managers, and several of
 * them need the player to be online on the current server.
 */
package com.dravonix.genesisradiovoice.server;

import com.dravonix.genesisradiovoice.api.GenesisRadioVoiceApi;
import com.dravonix.genesisradiovoice.api.RadioProfile;
import com.dravonix.genesisradiovoice.api.RadioTransmissionMode;
import com.dravonix.genesisradiovoice.config.ConfigManager;
import com.dravonix.genesisradiovoice.integration.GenesisRadioSystemHook;
import com.dravonix.genesisradiovoice.network.NetworkManager;
import com.dravonix.genesisradiovoice.network.RadioStatePacket;
import com.dravonix.genesisradiovoice.voice.VoicechatBridgeStatus;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class RadioVoiceManager implements GenesisRadioVoiceApi {
    private final ConfigManager config;
    private final GenesisRadioSystemHook genesisHook;
    private final RadioGroupManager groupManager;
    private final RadioPermissionManager permissionManager;
    private final RadioTransmissionManager transmissionManager;
    private final RadioItemManager radioItemManager;
    /**
     * Time of each player's last start attempt, written only by isStartRateLimited.
     */
    private final ConcurrentMap<UUID, Long> lastStartMillis = new ConcurrentHashMap<>();

    public RadioVoiceManager(
            ConfigManager config,
            GenesisRadioSystemHook genesisHook,
            RadioGroupManager groupManager,
            RadioPermissionManager permissionManager,
            RadioTransmissionManager transmissionManager
    ) {
        this.config = config;
        this.genesisHook = genesisHook;
        this.groupManager = groupManager;
        this.permissionManager = permissionManager;
        this.transmissionManager = transmissionManager;
        this.radioItemManager = new RadioItemManager(config);
    }

    /**
     * Pressing for the mode that is already active does nothing. A different mode silently ends
     * the current transmission first, and the new mode then goes through every check again as a
     * fresh start.
     */
    public void startTransmission(ServerPlayer player, RadioTransmissionMode mode) {
        Optional<RadioTransmissionManager.ActiveTransmission> active = transmissionManager.active(player.m_20148_());
        if (active.isPresent()) {
            if (active.get().mode() == mode) {
                return;
            }
            stopTransmission(player, true);
        }

        // The old transmission is already stopped at this point, so a switch that is rate limited
        // or denied below leaves the player with nothing active.
        if (isStartRateLimited(player)) {
            return;
        }
        if (voicechatRequired() && !VoicechatBridgeStatus.isApiAvailable()) {
            deny(player, "simple-voice-missing");
            return;
        }
        if (!permissionManager.canUse(player) || !permissionManager.canTalk(player, mode)) {
            deny(player, "no-permission");
            return;
        }

        Optional<RadioProfile> profileOptional = groupManager.profile(player);
        if (profileOptional.isEmpty() || !profileOptional.get().hasGroup()) {
            deny(player, "no-group");
            return;
        }
        RadioProfile profile = profileOptional.get();
        if (mode.isChannel() && !profile.hasChannel()) {
            deny(player, "no-channel");
            return;
        }
        if (radioItemRequired() && !hasRadio(player.m_20148_())) {
            deny(player, "no-radio");
            return;
        }

        // An empty answer from the hook means no opinion and lets the start go ahead; only an
        // explicit false denies.
        Optional<Boolean> genesisRadioDecision = genesisHook.canTransmit(player);
        if (genesisRadioDecision.isPresent() && !genesisRadioDecision.get()) {
            deny(player, "no-permission");
            return;
        }

        transmissionManager.start(player, profile, mode);
        sendHud(player, true, mode, profile, "");
        if (mode.isChannel()) {
            player.m_213846_(config.message("transmitting-channel", Map.of(
                    "group", profile.groupDisplayName(),
                    "channel", profile.channelDisplayName()
            )));
        } else {
            player.m_213846_(config.message("transmitting-group", Map.of(
                    "group", profile.groupDisplayName()
            )));
        }
        playSound(player, "sounds.start-transmission");
    }

    /**
     * When nothing was active, the player still gets an inactive HUD state built from a blank
     * profile, but no chat message or sound, whatever silent says.
     */
    public void stopTransmission(ServerPlayer player, boolean silent) {
        Optional<RadioTransmissionManager.ActiveTransmission> stopped = transmissionManager.stop(player.m_20148_());
        if (stopped.isEmpty()) {
            sendHud(player, false, RadioTransmissionMode.CHANNEL, emptyProfile(player.m_20148_()), "");
            return;
        }
        sendHud(player, false, stopped.get().mode(), stopped.get().profile(), "");
        if (!silent) {
            player.m_213846_(config.message("transmission-ended"));
            playSound(player, "sounds.end-transmission");
        }
    }

    public void stopAll() {
        transmissionManager.clearAll();
    }

    public RadioTransmissionManager transmissions() {
        return transmissionManager;
    }

    public RadioGroupManager groups() {
        return groupManager;
    }

    public RadioPermissionManager permissions() {
        return permissionManager;
    }

    public GenesisRadioSystemHook genesisHook() {
        return genesisHook;
    }

    public RadioItemManager radioItems() {
        return radioItemManager;
    }

    /**
     * Both flags must hold. required-to-transmit defaults to the value of radio.require-item,
     * which itself defaults to true, so with no config at all a radio item is required.
     */
    public boolean radioItemRequired() {
        return config.bool("radio-item.enabled", true)
                && config.bool("radio-item.required-to-transmit", config.bool("radio.require-item", true));
    }

    public ItemStack createRadioItem(ServerPlayer target) {
        RadioProfile profile = groupManager.profile(target).orElse(emptyProfile(target.m_20148_()));
        return radioItemManager.createRadioItem(profile);
    }

    /**
     * Returns true only when the GenesisRadio hook handled delivery. An empty or false answer from
     * the hook leads this method to build its own item from the player's profile, or from a blank
     * profile, and to return false.
     */
    public boolean giveRadio(ServerPlayer target) {
        RadioProfile profile = groupManager.profile(target).orElse(emptyProfile(target.m_20148_()));
        Optional<Boolean> genesisItem = genesisHook.giveRadio(target, profile.group());
        if (genesisItem.orElse(false)) {
            return true;
        }
        ItemStack radio = radioItemManager.createRadioItem(profile);
        // If the add call reports false, the same stack is passed to m_36176_.
        boolean added = target.m_150109_().m_36054_(radio);
        if (!added) {
            target.m_36176_(radio, false);
        }
        target.f_36095_.m_38946_();
        return false;
    }

    /**
     * Ends an active transmission silently when a radio item is required and no longer found. Only
     * the no-radio message is sent, in place of the usual end message and sound.
     */
    public void validateActiveTransmission(ServerPlayer player) {
        if (transmissionManager.active(player.m_20148_()).isEmpty()) {
            return;
        }
        if (radioItemRequired() && !hasRadio(player.m_20148_())) {
            stopTransmission(player, true);
            player.m_213846_(config.message("no-radio"));
        }
    }

    // ---- GenesisRadioVoiceApi ----

    @Override
    public Optional<RadioProfile> getProfile(UUID playerId) {
        return groupManager.profile(playerId);
    }

    @Override
    public Optional<String> getGroup(UUID playerId) {
        return getProfile(playerId).map(RadioProfile::group);
    }

    @Override
    public Optional<String> getChannel(UUID playerId) {
        return getProfile(playerId).map(RadioProfile::channel);
    }

    /**
     * Offline or unknown players never have a radio, and every online player has one when items
     * are not required. Otherwise either the GenesisRadio hook or an item recognised by the item
     * manager is enough.
     */
    @Override
    public boolean hasRadio(UUID playerId) {
        ServerPlayer player = onlinePlayer(playerId);
        if (player == null) {
            return false;
        }
        if (!radioItemRequired()) {
            return true;
        }
        return genesisHook.hasRadio(player) || radioItemManager.playerHasRadio(player);
    }

    /**
     * Narrower than startTransmission: it checks only the two permission nodes and that a profile
     * exists. It does not check group, channel, radio item, voice chat or the GenesisRadio hook.
     */
    @Override
    public boolean canTransmit(UUID playerId, RadioTransmissionMode mode) {
        ServerPlayer player = onlinePlayer(playerId);
        if (player == null) {
            return false;
        }
        return permissionManager.canUse(player)
                && permissionManager.canTalk(player, mode)
                && getProfile(playerId).isPresent();
    }

    @Override
    public Collection<UUID> getPlayersInChannel(String group, String channel) {
        return groupManager.playersInChannel(group, channel);
    }

    @Override
    public Collection<UUID> getPlayersInGroup(String group) {
        return groupManager.playersInGroup(group);
    }

    /**
     * The HUD packet's message field gets the raw key, for example no-group, while the chat line
     * gets the configured text for that key.
     */
    private void deny(ServerPlayer player, String messageKey) {
        player.m_213846_(config.message(messageKey));
        sendHud(player, false, RadioTransmissionMode.CHANNEL, emptyProfile(player.m_20148_()), messageKey);
    }

    private void sendHud(ServerPlayer player, boolean active, RadioTransmissionMode mode, RadioProfile profile, String message) {
        if (!config.bool("radio.show-hud-indicator", true)) {
            return;
        }
        NetworkManager.sendToPlayer(player, new RadioStatePacket(
                active,
                mode,
                profile.groupDisplayName(),
                profile.channelDisplayName(),
                message
        ));
    }

    /**
     * basePath names a config section such as sounds.start-transmission, from which .enabled,
     * .sound, .volume and .pitch are read. A sound id that is not in the registry plays nothing
     * instead of failing.
     */
    private void playSound(ServerPlayer player, String basePath) {
        if (!config.bool(basePath + ".enabled", true)) {
            return;
        }
        ResourceLocation soundId = resourceLocation(config.string(basePath + ".sound", "minecraft:block.note_block.bit"));
        Optional<SoundEvent> sound = BuiltInRegistries.f_256894_.m_6612_(soundId);
        sound.ifPresent(soundEvent -> player.m_284548_().m_5594_(
                null,
                player.m_20183_(),
                soundEvent,
                SoundSource.PLAYERS,
                (float) config.decimal(basePath + ".volume", 0.5),
                (float) config.decimal(basePath + ".pitch", 1.0)
        ));
    }

    /**
     * Normalises a configured sound id: null or blank becomes minecraft:air, an id without a
     * namespace gains minecraft:, and the result is lower-cased. For example, "
     * Block.Note_Block.Bell " becomes minecraft:block.note_block.bell. If parsing yields null,
     * minecraft:air is used.
     */
    private ResourceLocation resourceLocation(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank()) {
            return ResourceLocation.m_135820_("minecraft:air");
        }
        if (!value.contains(":")) {
            value = "minecraft:" + value.toLowerCase(Locale.ROOT);
        }
        ResourceLocation location = ResourceLocation.m_135820_(value.toLowerCase(Locale.ROOT));
        return location == null ? ResourceLocation.m_135820_("minecraft:air") : location;
    }

    private ServerPlayer onlinePlayer(UUID playerId) {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            return null;
        }
        return ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(playerId);
    }

    /**
     * Placeholder used when a player has no profile, built from blank strings with empty as the
     * last argument, so HUD packets and radio items can still be built.
     */
    private RadioProfile emptyProfile(UUID playerId) {
        return new RadioProfile(playerId, "", "", "", "", "empty");
    }

    /**
     * Voice chat counts as required only when all three flags are true; each flag defaults to
     * true.
     */
    private boolean voicechatRequired() {
        return config.bool("simple-voice-chat.enabled", true)
                && config.bool("simple-voice-chat.require-installed", true)
                && config.bool("voicechat.enabled", true);
    }

    /**
     * The current time is stored on every call, including calls that are then rejected, so rapid
     * repeated presses stay rejected until a full interval passes with no press. With the default
     * 250 ms, a last start at 1000 and a new one at 1200 give 200 < 250, so the start is limited.
     * A negative configured interval is clamped to 0, which never limits.
     */
    private boolean isStartRateLimited(ServerPlayer player) {
        if (!config.bool("transmission.anti-spam.enabled", true)) {
            return false;
        }
        long minimumInterval = Math.max(0, config.integer("transmission.anti-spam.min-toggle-interval-ms", 250));
        long now = System.currentTimeMillis();
        Long last = lastStartMillis.put(player.m_20148_(), now);
        return last != null && now - last < minimumInterval;
    }
}
