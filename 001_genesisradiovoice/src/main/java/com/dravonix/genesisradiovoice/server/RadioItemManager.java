/*
 * Creates radio ItemStacks and decides whether a stack or player counts as carrying a radio. The
 * item type, NBT key, custom model data, name and lore all come from config, with legacy key
 * fallbacks. A stack counts only when it is the configured item, carries a radio marker, and
 * matches the configured model data when one is set.
 */
package com.dravonix.genesisradiovoice.server;

import com.dravonix.genesisradiovoice.api.RadioProfile;
import com.dravonix.genesisradiovoice.config.ConfigManager;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class RadioItemManager {
    private static final String DEFAULT_NBT_KEY = "genesis_radio_voice";
    private static final String INTERNAL_MARKER = "GenesisRadioVoiceRadio";
    private final ConfigManager config;

    public RadioItemManager(ConfigManager config) {
        this.config = config;
    }

    /**
     * The stack gets both the configurable key and the fixed INTERNAL_MARKER. Stacks made before
     * an nbt-key change therefore still pass hasRadioMarker. A null profile fills the placeholders
     * with "".
     */
    public ItemStack createRadioItem(RadioProfile profile) {
        ItemStack stack = new ItemStack(configuredItem());
        CompoundTag tag = stack.m_41784_();
        tag.m_128379_(nbtKey(), true);
        tag.m_128379_(INTERNAL_MARKER, true);
        tag.m_128359_("GenesisRadioVoiceType", "radio");

        // Model data is written only when it is positive. Zero or a negative value leaves the tag
        // unset, which matches the check in isRadioItem.
        int customModelData = customModelData();
        if (customModelData > 0) {
            tag.m_128405_("CustomModelData", customModelData);
        }

        Map<String, String> placeholders = Map.of(
                "group", profile == null ? "" : profile.groupDisplayName(),
                "channel", profile == null ? "" : profile.channelDisplayName()
        );

        stack.m_41714_(Component.m_237113_(config.color(applyPlaceholders(
                config.string("radio-item.name", "&9&lRadio Genesis"),
                placeholders
        ))));

        // Each lore line goes through placeholder replacement and color formatting, then is stored
        // as a serialized component. The "display" Lore entry is written only when the config list
        // has at least one line.
        ListTag lore = new ListTag();
        for (String rawLine : config.stringList("radio-item.lore")) {
            Component line = Component.m_237113_(config.color(applyPlaceholders(rawLine, placeholders)));
            lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(line)));
        }
        if (!lore.isEmpty()) {
            stack.m_41698_("display").m_128365_("Lore", lore);
        }

        return stack;
    }

    /**
     * When the radio item feature is disabled, every player counts as having one. Otherwise main
     * hand, off hand and inventory are checked in that order, each behind its own flag that
     * defaults to true, stopping at the first match.
     */
    public boolean playerHasRadio(ServerPlayer player) {
        if (!config.bool("radio-item.enabled", true)) return true;

        if (config.bool("radio-item.check.main-hand", true) && isRadioItem(player.m_21205_())) return true;
        if (config.bool("radio-item.check.off-hand", true) && isRadioItem(player.m_21206_())) return true;

        if (config.bool("radio-item.check.inventory", true)) {
            for (ItemStack stack : player.m_150109_().f_35974_) {
                if (isRadioItem(stack)) return true;
            }
        }

        return false;
    }

    /**
     * With model data set to 5, a stack lacking CustomModelData or holding 4 fails even if its
     * marker is present.
     */
    public boolean isRadioItem(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !stack.m_150930_(configuredItem())) return false;
        if (!hasRadioMarker(stack)) return false;

        int requiredModelData = customModelData();
        if (requiredModelData <= 0) return true;

        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_("CustomModelData") && tag.m_128451_("CustomModelData") == requiredModelData;
    }

    /**
     * The new material key is tried first, then the legacy "radio.item-material", then
     * "minecraft:compass". An unknown or forbidden id becomes Items.f_41852_, which sends the
     * lookup to "radio-item.fallback-material", whose own failure ends at Items.f_42516_.
     */
    public Item configuredItem() {
        Item configured = item(config.string("radio-item.material", config.string("radio.item-material", "minecraft:compass")))
                .orElse(Items.f_41852_);

        if (isForbidden(configured)) configured = Items.f_41852_;
        if (configured != Items.f_41852_) return configured;

        Item fallback = item(config.string("radio-item.fallback-material", "minecraft:paper")).orElse(Items.f_42516_);
        if (fallback == Items.f_41852_ || isForbidden(fallback)) return Items.f_42516_;
        return fallback;
    }

    /**
     * Returns "minecraft:air" when the registry has no key for the item.
     */
    public String configuredMaterialId() {
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(configuredItem());
        return key == null ? "minecraft:air" : key.toString();
    }

    /**
     * The key is trimmed, and a blank value falls back to DEFAULT_NBT_KEY.
     */
    public String nbtKey() {
        String key = config.string("radio-item.nbt-key", DEFAULT_NBT_KEY).trim();
        return key.isBlank() ? DEFAULT_NBT_KEY : key;
    }

    private boolean hasRadioMarker(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return false;

        // A stack is accepted when either marker is stored as true, or when the configured key
        // holds the string "true" or "radio" in any case.
        if (tag.m_128471_(nbtKey()) || tag.m_128471_(INTERNAL_MARKER)) return true;
        String stringValue = tag.m_128461_(nbtKey());
        return "true".equalsIgnoreCase(stringValue) || "radio".equalsIgnoreCase(stringValue);
    }

    /**
     * The new key takes priority, then the legacy "radio.custom-model-data", and 0 means no
     * requirement.
     */
    private int customModelData() {
        return config.integer("radio-item.custom-model-data", config.integer("radio.custom-model-data", 0));
    }

    private Optional<Item> item(String raw) {
        ResourceLocation location = resourceLocation(raw);
        if (location == null) return Optional.empty();
        return BuiltInRegistries.f_257033_.m_6612_(location);
    }

    /**
     * Null or blank input gives null. A bare name gets the "minecraft:" namespace and the whole id
     * is lowercased, so " Compass " becomes "minecraft:compass".
     */
    private ResourceLocation resourceLocation(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank()) return null;
        if (!value.contains(":")) value = "minecraft:" + value.toLowerCase(Locale.ROOT);
        return ResourceLocation.m_135820_(value.toLowerCase(Locale.ROOT));
    }

    /**
     * These two items are never used as radio material, whether configured directly or as the
     * fallback.
     */
    private boolean isForbidden(Item item) {
        return item == Items.f_42684_ || item == Items.f_220211_;
    }

    /**
     * Each "%key%" token is replaced by its value, and a null value inserts "". With group
     * "Alpha", "Radio %group%" becomes "Radio Alpha".
     */
    private String applyPlaceholders(String text, Map<String, String> placeholders) {
        String output = text == null ? "" : text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            output = output.replace("%" + entry.getKey() + "%", entry.getValue() == null ? "" : entry.getValue());
        }
        return output;
    }
}
