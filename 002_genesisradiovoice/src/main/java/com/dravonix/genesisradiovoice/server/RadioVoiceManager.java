/*
 * Decides whether a player may start a radio transmission, records it in RadioTransmissionManager,
 * and informs the player through chat, a HUD state packet and a configurable sound.
 * startTransmission runs its checks in a fixed order and stops at the first failure. That
 * failure's message key goes both to chat and into the HUD packet. Read-only GenesisRadioVoiceApi
 * queries are answered from RadioGroupManager, RadioPermissionManager and whether the player is
 * online. Radio item settings use a config key that falls back to an older key and then to a
 * built-in default.
 */
package com.dravonix.genesisradiovoice.server;

import com.dravonix.genesisradiovoice.api.GenesisRadioVoiceApi;
import com.dravonix.genesisradiovoice.api.RadioProfile;
import com.dravonix.genesisradiovoice.api.RadioTransmissionMode;
import com.dravonix.genesisradiovoice.config.ConfigManager;
import com.dravonix.genesisradiovoice.integration.GenesisRadioSystemHook;
import com.dravonix.genesisradiovoice.network.NetworkManager;
import com.dravonix.genesisradiovoice.network.RadioStatePacket;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class RadioVoiceManager implements GenesisRadioVoiceApi {
    private final ConfigManager config;

    private final GenesisRadioSystemHook genesisHook;

    private final RadioGroupManager groupManager;

    private final RadioPermissionManager permissionManager;

    private final RadioTransmissionManager transmissionManager;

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
    }

    public void startTransmission(
        ServerPlayer player,
        RadioTransmissionMode mode
    ) {
        // Checks run in this order: permissions, group, channel (channel mode only), radio item,
        // then the external hook. The first failure decides the key shown, so a player lacking
        // both permission and a group sees "no-permission".
        if (
            !this.permissionManager.canUse(player) ||
            !this.permissionManager.canTalk(player, mode)
        ) {
            this.deny(player, "no-permission");
            return;
        }
        Optional<RadioProfile> profileOptional = this.groupManager.profile(
            player
        );
        // A profile that exists but has no group is denied in the same way as having no profile at
        // all.
        if (
            profileOptional.isEmpty() || !profileOptional.get().hasGroup()
        ) {
            this.deny(player, "no-group");
            return;
        }
        RadioProfile profile = profileOptional.get();
        if (mode.isChannel() && !profile.hasChannel()) {
            this.deny(player, "no-channel");
            return;
        }
        if (this.radioItemRequired() && !this.hasRadio(player.m_20148_())) {
            this.deny(player, "no-radio");
            return;
        }
        // An empty Optional means the hook has no opinion and the transmission proceeds. Only an
        // explicit false denies it, reusing the "no-permission" key.
        Optional<Boolean> genesisRadioDecision =
            this.genesisHook.canTransmit(player);
        if (
            genesisRadioDecision.isPresent() &&
            !genesisRadioDecision.get()
        ) {
            this.deny(player, "no-permission");
            return;
        }
        // The transmission is stored before the HUD packet and sound, so voice events arriving
        // from this point on are already routed as radio.
        this.transmissionManager.start(player, profile, mode);
        this.sendHud(player, true, mode, profile, "");
        if (mode.isChannel()) {
            player.m_213846_(
                this.config.message(
                    "transmitting-channel",
                    Map.of(
                        "group",
                        profile.groupDisplayName(),
                        "channel",
                        profile.channelDisplayName()
                    )
                )
            );
        } else {
            player.m_213846_(
                this.config.message(
                    "transmitting-group",
                    Map.of("group", profile.groupDisplayName())
                )
            );
        }
        this.playSound(player, "sounds.start-transmission");
    }

    /**
     * silent suppresses only the end sound; the inactive HUD packet is sent either way.
     */
    public void stopTransmission(ServerPlayer player, boolean silent) {
        Optional<RadioTransmissionManager.ActiveTransmission> stopped =
            this.transmissionManager.stop(player.m_20148_());
        // With nothing active, the HUD is still set inactive using an empty profile and CHANNEL
        // mode, so a stop for an idle player keeps the client indicator off.
        if (stopped.isEmpty()) {
            this.sendHud(
                player,
                false,
                RadioTransmissionMode.CHANNEL,
                this.emptyProfile(player.m_20148_()),
                ""
            );
            return;
        }
        this.sendHud(
            player,
            false,
            stopped.get().mode(),
            stopped.get().profile(),
            ""
        );
        if (!silent) {
            this.playSound(player, "sounds.end-transmission");
        }
    }

    /**
     * Clears every entry and its state tags, but sends no HUD packets or sounds to the players.
     */
    public void stopAll() {
        this.transmissionManager.clearAll();
    }

    public RadioTransmissionManager transmissions() {
        return this.transmissionManager;
    }

    public RadioGroupManager groups() {
        return this.groupManager;
    }

    public RadioPermissionManager permissions() {
        return this.permissionManager;
    }

    @Override
    public Optional<RadioProfile> getProfile(UUID playerId) {
        return this.groupManager.profile(playerId);
    }

    @Override
    public Optional<String> getGroup(UUID playerId) {
        return this.getProfile(playerId).map(RadioProfile::group);
    }

    @Override
    public Optional<String> getChannel(UUID playerId) {
        return this.getProfile(playerId).map(RadioProfile::channel);
    }

    /**
     * An offline player never has a radio, even when no item is required. Otherwise the hook and
     * the configured item are alternatives, and either one is enough.
     */
    @Override
    public boolean hasRadio(UUID playerId) {
        ServerPlayer player = this.onlinePlayer(playerId);
        if (player == null) {
            return false;
        }
        if (!this.radioItemRequired()) {
            return true;
        }
        return (
            this.genesisHook.hasRadio(player) || this.hasConfiguredRadioItem(
                player
            )
        );
    }

    /**
     * Only permissions and profile presence are checked here; the group, channel, item and hook
     * checks of startTransmission do not take part.
     */
    @Override
    public boolean canTransmit(UUID playerId, RadioTransmissionMode mode) {
        ServerPlayer player = this.onlinePlayer(playerId);
        if (player == null) {
            return false;
        }
        return (
            this.permissionManager.canUse(player) &&
            this.permissionManager.canTalk(player, mode) &&
            this.getProfile(playerId).isPresent()
        );
    }

    @Override
    public Collection<UUID> getPlayersInChannel(
        String group,
        String channel
    ) {
        return this.groupManager.playersInChannel(group, channel);
    }

    @Override
    public Collection<UUID> getPlayersInGroup(String group) {
        return this.groupManager.playersInGroup(group);
    }

    /**
     * Sends the message as chat and the same key in an inactive HUD packet, so the client can show
     * why the transmission did not start.
     */
    private void deny(ServerPlayer player, String messageKey) {
        player.m_213846_(this.config.message(messageKey));
        this.sendHud(
            player,
            false,
            RadioTransmissionMode.CHANNEL,
            this.emptyProfile(player.m_20148_()),
            messageKey
        );
    }

    private void sendHud(
        ServerPlayer player,
        boolean active,
        RadioTransmissionMode mode,
        RadioProfile profile,
        String message
    ) {
        // When the indicator is disabled, no state packet is sent at all, including denial and
        // stop updates.
        if (!this.config.bool("radio.show-hud-indicator", true)) {
            return;
        }
        NetworkManager.sendToPlayer(
            player,
            new RadioStatePacket(
                active,
                mode,
                profile.groupDisplayName(),
                profile.channelDisplayName(),
                message
            )
        );
    }

    /**
     * Scans the stack lists f_35974_ and f_35976_ and returns on the first match. When the
     * configured id resolves to the fallback item f_41852_, no stack counts as a radio.
     */
    private boolean hasConfiguredRadioItem(ServerPlayer player) {
        Item item = this.configuredItem();
        if (item == Items.f_41852_) {
            return false;
        }
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (this.matchesRadioItem(stack, item)) {
                return true;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (this.matchesRadioItem(stack, item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A stack matches only if it is the configured item, then passes the custom model data rule,
     * then the name rule; each rule is skipped when unset.
     */
    private boolean matchesRadioItem(ItemStack stack, Item item) {
        if (!stack.m_41619_() && stack.m_150930_(item)) {
            int requiredModelData = this.config.integer(
                "radio-item.custom-model-data",
                this.config.integer("radio.custom-model-data", 0)
            );
            // A required value of 0 or below disables this check. For example, with 5 configured,
            // a stack without CustomModelData is rejected, and so is one whose value is 4.
            if (
                requiredModelData > 0 &&
                (!stack.m_41782_() ||
                    !stack
                        .m_41783_()
                        .m_128441_("CustomModelData") ||
                    stack.m_41783_().m_128451_("CustomModelData") !=
                    requiredModelData)
            ) {
                return false;
            } else {
                // radio-item.name wins over radio.display-name; a blank result accepts any name.
                String expectedName = this.stripColors(
                    this.config.color(
                        this.config.string(
                            "radio-item.name",
                            this.config.string("radio.display-name", "")
                        )
                    )
                );
                if (expectedName.isBlank()) {
                    return true;
                } else {
                    // Both names are compared after stripping color codes and ignoring case, so an
                    // expected "&aRadio" matches a stack named "§aradio".
                    String actualName = this.stripColors(
                        stack.m_41786_().getString()
                    );
                    return expectedName.equalsIgnoreCase(actualName);
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Looks up radio-item.material, then radio.item-material, then the carrot_on_a_stick default.
     * An id unknown to the item registry yields f_41852_.
     */
    private Item configuredItem() {
        ResourceLocation location = this.resourceLocation(
            this.config.string(
                "radio-item.material",
                this.config.string(
                    "radio.item-material",
                    "minecraft:carrot_on_a_stick"
                )
            )
        );
        return BuiltInRegistries.f_257033_.m_6612_(location)
            .orElse(Items.f_41852_);
    }

    /**
     * Both keys default to true, so an item is required unless radio-item.enabled or the
     * required-to-transmit setting is turned off.
     */
    private boolean radioItemRequired() {
        return (
            this.config.bool("radio-item.enabled", true) &&
            this.config.bool(
                "radio-item.required-to-transmit",
                this.config.bool("radio.require-item", true)
            )
        );
    }

    /**
     * Reads basePath plus .enabled, .sound, .volume and .pitch; for "sounds.start-transmission"
     * the id key is "sounds.start-transmission.sound". An id missing from the sound registry
     * silently plays nothing.
     */
    private void playSound(ServerPlayer player, String basePath) {
        if (!this.config.bool(basePath + ".enabled", true)) {
            return;
        }
        ResourceLocation soundId = this.resourceLocation(
            this.config.string(
                basePath + ".sound",
                "minecraft:block.note_block.bit"
            )
        );
        Optional<SoundEvent> sound = BuiltInRegistries.f_256894_.m_6612_(soundId);
        sound.ifPresent(soundEvent ->
            player
                .m_284548_()
                .m_5594_(
                    null,
                    player.m_20183_(),
                    soundEvent,
                    SoundSource.PLAYERS,
                    (float) this.config.decimal(basePath + ".volume", 0.5),
                    (float) this.config.decimal(basePath + ".pitch", 1.0)
                )
        );
    }

    /**
     * Null or blank input becomes minecraft:air. An id without a namespace gets the minecraft
     * namespace, and the whole id is lowercased, so " Stone " becomes "minecraft:stone".
     */
    private ResourceLocation resourceLocation(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank()) {
            return ResourceLocation.m_135820_("minecraft:air");
        }
        if (!value.contains(":")) {
            value = "minecraft:" + value.toLowerCase(Locale.ROOT);
        }
        ResourceLocation location = ResourceLocation.m_135820_(
            value.toLowerCase(Locale.ROOT)
        );
        return location == null
            ? ResourceLocation.m_135820_("minecraft:air")
            : location;
    }

    /**
     * Removes § or & followed by one format code (0-9, A-F, K-O or R, in any case), so "&lRadio"
     * becomes "Radio". Null becomes an empty string.
     */
    private String stripColors(String text) {
        return text == null ? "" : text.replaceAll("(?i)(§|&)[0-9A-FK-OR]", "");
    }

    private ServerPlayer onlinePlayer(UUID playerId) {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            return null;
        }
        return ServerLifecycleHooks.getCurrentServer()
            .m_6846_()
            .m_11259_(playerId);
    }

    /**
     * Placeholder profile for HUD packets where no real profile applies: denials, and stops with
     * nothing active.
     */
    private RadioProfile emptyProfile(UUID playerId) {
        return new RadioProfile(playerId, "", "", "", "", "empty");
    }
}
