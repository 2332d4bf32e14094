/*
 * Holds the radio group and channel catalog read from the "groups" config section, plus per-player
 * group and channel choices read from the players data. Profile lookups use the integration hook
 * first when it is enabled and fall back to the internal profiles. Every create, delete or rename
 * edits the raw config map, saves it, then calls reload(), which rebuilds both maps. Display names
 * in every returned profile are resolved from the current catalog.
 */
package com.dravonix.genesisradiovoice.server;

import com.dravonix.genesisradiovoice.api.RadioProfile;
import com.dravonix.genesisradiovoice.config.ConfigManager;
import com.dravonix.genesisradiovoice.integration.GenesisRadioSystemHook;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class RadioGroupManager {
    private final ConfigManager config;
    private final GenesisRadioSystemHook genesisHook;
    /**
     * Keyed by normalized group id. Insertion order follows the config, and firstChannel depends
     * on the same ordering for channels.
     */
    private final Map<String, RadioGroup> groups = new LinkedHashMap<>();
    /**
     * Profiles stored by this mod, keyed by player UUID, as opposed to those supplied by the hook.
     */
    private final Map<UUID, RadioProfile> internalProfiles = new LinkedHashMap<>();

    public RadioGroupManager(ConfigManager config, GenesisRadioSystemHook genesisHook) {
        this.config = config;
        this.genesisHook = genesisHook;
    }

    /**
     * Groups are loaded before profiles because withDisplayNames, called during profile loading,
     * looks names up in groups.
     */
    public void reload() {
        groups.clear();
        internalProfiles.clear();
        loadGroups();
        loadProfiles();
    }

    /**
     * The hook is consulted only when "integration.genesis-radio-system.enabled" is true, which is
     * the default. A hook profile keeps its ids and source, but its display names are rewritten
     * from this catalog.
     */
    public Optional<RadioProfile> profile(ServerPlayer player) {
        if (config.bool("integration.genesis-radio-system.enabled", true)) {
            Optional<RadioProfile> hooked = genesisHook.profile(player);
            if (hooked.isPresent()) return hooked.map(this::withDisplayNames);
        }

        RadioProfile profile = internalProfiles.get(player.m_20148_());
        if (profile == null) return Optional.empty();
        return Optional.of(withDisplayNames(profile));
    }

    /**
     * An online player goes through the full lookup, including the hook. For an offline player
     * only the internal profile can answer.
     */
    public Optional<RadioProfile> profile(UUID playerId) {
        ServerPlayer player = onlinePlayer(playerId);
        if (player != null) return profile(player);

        RadioProfile profile = internalProfiles.get(playerId);
        if (profile == null) return Optional.empty();
        return Optional.of(withDisplayNames(profile));
    }

    /**
     * The channel comes from the existing internal profile when there is one, even if that channel
     * is not in the new group. Without one it is the group's first channel, or "". For example, a
     * player on channel "alpha" who moves to group "b" stays on "alpha". The hook profile is not
     * consulted here.
     */
    public void setGroup(ServerPlayer player, String groupId) {
        String normalizedGroup = normalize(groupId);
        RadioProfile previous = internalProfiles.get(player.m_20148_());
        String channel;
        if (previous != null) channel = previous.channel();
        else channel = firstChannel(normalizedGroup).orElse("");

        internalProfiles.put(player.m_20148_(), withDisplayNames(new RadioProfile(
                player.m_20148_(), normalizedGroup, channel, normalizedGroup, channel, "internal"
        )));
        saveProfile(player.m_20148_(), normalizedGroup, channel);
    }

    /**
     * The group is copied from the effective profile, which may come from the hook, and is "" when
     * the player has none. The channel is stored without checking that it exists in that group.
     */
    public void setChannel(ServerPlayer player, String channelId) {
        String normalizedChannel = normalize(channelId);
        RadioProfile previous = profile(player).orElse(new RadioProfile(
                player.m_20148_(), "", "", "", "", "internal"
        ));

        internalProfiles.put(player.m_20148_(), withDisplayNames(new RadioProfile(
                player.m_20148_(), previous.group(), normalizedChannel, previous.groupDisplayName(), normalizedChannel, "internal"
        )));
        saveProfile(player.m_20148_(), previous.group(), normalizedChannel);
    }

    public boolean groupExists(String groupId) {
        return groups.containsKey(normalize(groupId));
    }

    public boolean channelExists(String groupId, String channelId) {
        RadioGroup group = groups.get(normalize(groupId));
        return group != null && group.channels().containsKey(normalize(channelId));
    }

    /**
     * This is a live view of the map, so it changes on the next reload.
     */
    public Collection<RadioGroup> groups() {
        return groups.values();
    }

    public Collection<RadioChannel> channels(String groupId) {
        RadioGroup group = groups.get(normalize(groupId));
        return group == null ? List.of() : group.channels().values();
    }

    /**
     * Returns false for a blank id or an existing one. The new group starts with an empty
     * "channels" map and becomes visible only through the reload at the end.
     */
    public boolean createGroup(String groupId, String displayName) {
        String normalized = normalize(groupId);
        if (normalized.isBlank() || groups.containsKey(normalized)) return false;

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("display-name", displayName);
        data.put("channels", new LinkedHashMap<String, Object>());
        config.directSection("groups").put(normalized, data);
        config.saveConfig();
        reload();
        return true;
    }

    /**
     * Players whose profiles name the removed group keep that id. Display lookups then fall back
     * to the raw id.
     */
    public boolean deleteGroup(String groupId) {
        String normalized = normalize(groupId);
        Object removed = config.directSection("groups").remove(normalized);
        if (removed == null) return false;
        config.saveConfig();
        reload();
        return true;
    }

    /**
     * groupSection returns a fresh empty map when the group is absent, so emptiness is the absence
     * test. An existing group stored as an empty map also returns false.
     */
    public boolean renameGroup(String groupId, String displayName) {
        Map<String, Object> group = groupSection(groupId);
        if (group.isEmpty()) return false;
        group.put("display-name", displayName);
        config.saveConfig();
        reload();
        return true;
    }

    /**
     * Existence is checked against the loaded catalog, not the raw config. channelsSection creates
     * the "channels" map when the group lacks one.
     */
    public boolean createChannel(String groupId, String channelId, String displayName) {
        String normalizedGroup = normalize(groupId);
        String normalizedChannel = normalize(channelId);
        if (!groupExists(normalizedGroup) || channelExists(normalizedGroup, normalizedChannel)) return false;

        Map<String, Object> channel = new LinkedHashMap<>();
        channel.put("display-name", displayName);
        channelsSection(normalizedGroup).put(normalizedChannel, channel);
        config.saveConfig();
        reload();
        return true;
    }

    /**
     * When the group is missing, channelsSection operates on a detached map, remove returns null,
     * and the method returns false.
     */
    public boolean deleteChannel(String groupId, String channelId) {
        Object removed = channelsSection(groupId).remove(normalize(channelId));
        if (removed == null) return false;
        config.saveConfig();
        reload();
        return true;
    }

    /**
     * Only a channel stored as a map can be renamed. Any other value returns false without saving.
     */
    public boolean renameChannel(String groupId, String channelId, String displayName) {
        Map<?, ?> raw = channelsSection(groupId);
        Object value = raw.get(normalize(channelId));
        if (value instanceof Map<?, ?> map) {
            mutableMap(map).put("display-name", displayName);
            config.saveConfig();
            reload();
            return true;
        }
        return false;
    }

    /**
     * Only online players are scanned, and the result is empty when no server is running. Both ids
     * are compared after normalization, and the set keeps the iteration order.
     */
    public Collection<UUID> playersInChannel(String groupId, String channelId) {
        String normalizedGroup = normalize(groupId);
        String normalizedChannel = normalize(channelId);
        Set<UUID> result = new LinkedHashSet<>();
        if (ServerLifecycleHooks.getCurrentServer() == null) return result;

        for (ServerPlayer player : ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_()) {
            profile(player)
                    .filter(profile -> normalizedGroup.equals(normalize(profile.group())))
                    .filter(profile -> normalizedChannel.equals(normalize(profile.channel())))
                    .ifPresent(profile -> result.add(player.m_20148_()));
        }
        return result;
    }

    public Collection<UUID> playersInGroup(String groupId) {
        String normalizedGroup = normalize(groupId);
        Set<UUID> result = new LinkedHashSet<>();
        if (ServerLifecycleHooks.getCurrentServer() == null) return result;

        for (ServerPlayer player : ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_()) {
            profile(player)
                    .filter(profile -> normalizedGroup.equals(normalize(profile.group())))
                    .ifPresent(profile -> result.add(player.m_20148_()));
        }
        return result;
    }

    /**
     * An unknown group yields the id exactly as it was passed in, not normalized.
     */
    public String displayGroup(String groupId) {
        RadioGroup group = groups.get(normalize(groupId));
        return group == null ? groupId : group.displayName();
    }

    public String displayChannel(String groupId, String channelId) {
        RadioGroup group = groups.get(normalize(groupId));
        if (group == null) return channelId;
        RadioChannel channel = group.channels().get(normalize(channelId));
        return channel == null ? channelId : channel.displayName();
    }

    /**
     * Returns the channel that appeared first in the config, because the channel map keeps
     * insertion order.
     */
    public Optional<String> firstChannel(String groupId) {
        RadioGroup group = groups.get(normalize(groupId));
        if (group == null || group.channels().isEmpty()) return Optional.empty();
        return Optional.of(group.channels().values().iterator().next().id());
    }

    public String normalize(String input) {
        return config.normalizeId(input);
    }

    /**
     * Ids and source are kept, and only the two display fields are recomputed.
     */
    private RadioProfile withDisplayNames(RadioProfile profile) {
        return new RadioProfile(
                profile.playerId(),
                profile.group(),
                profile.channel(),
                displayGroup(profile.group()),
                displayChannel(profile.group(), profile.channel()),
                profile.source()
        );
    }

    /**
     * Entries that are not maps are skipped. A missing display name falls back to the raw key. Two
     * channel keys that normalize to the same id leave only the later one.
     */
    private void loadGroups() {
        for (Map.Entry<String, Object> entry : config.section("groups").entrySet()) {
            if (!(entry.getValue() instanceof Map<?, ?> groupMap)) continue;
            String groupId = normalize(entry.getKey());
            String displayName = String.valueOf(valueOrDefault(groupMap, "display-name", entry.getKey()));

            Map<String, RadioChannel> channels = new LinkedHashMap<>();
            Object channelsObject = groupMap.get("channels");
            if (channelsObject instanceof Map<?, ?> channelMap) {
                for (Map.Entry<?, ?> channelEntry : channelMap.entrySet()) {
                    if (!(channelEntry.getValue() instanceof Map<?, ?> values)) continue;
                    String channelId = normalize(String.valueOf(channelEntry.getKey()));
                    String channelDisplay = String.valueOf(valueOrDefault(values, "display-name", channelEntry.getKey()));
                    channels.put(channelId, new RadioChannel(channelId, channelDisplay));
                }
            }
            groups.put(groupId, new RadioGroup(groupId, displayName, channels));
        }
    }

    /**
     * A key that is not a valid UUID makes UUID.fromString throw IllegalArgumentException, and
     * that entry is silently skipped. A missing group or channel becomes the normalized form of
     * "".
     */
    private void loadProfiles() {
        Map<String, Object> playersRoot = config.playersRoot();
        for (Map.Entry<String, Object> entry : playersRoot.entrySet()) {
            if (!(entry.getValue() instanceof Map<?, ?> profileMap)) continue;
            try {
                UUID playerId = UUID.fromString(entry.getKey());
                String group = normalize(String.valueOf(valueOrDefault(profileMap, "group", "")));
                String channel = normalize(String.valueOf(valueOrDefault(profileMap, "channel", "")));
                internalProfiles.put(playerId, withDisplayNames(new RadioProfile(playerId, group, channel, group, channel, "internal")));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Replaces the player's whole stored entry with the normalized ids, then writes the players
     * data.
     */
    private void saveProfile(UUID playerId, String group, String channel) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("group", normalize(group));
        data.put("channel", normalize(channel));
        config.playersRoot().put(playerId.toString(), data);
        config.savePlayers();
    }

    /**
     * Returns null when no server is running or the player is not online.
     */
    private ServerPlayer onlinePlayer(UUID playerId) {
        if (ServerLifecycleHooks.getCurrentServer() == null) return null;
        return ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(playerId);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> groupSection(String groupId) {
        Object value = config.directSection("groups").get(normalize(groupId));
        if (value instanceof Map<?, ?> map) return mutableMap(map);
        return new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> channelsSection(String groupId) {
        Map<String, Object> group = groupSection(groupId);
        Object channels = group.get("channels");
        if (channels instanceof Map<?, ?> map) return mutableMap(map);
        Map<String, Object> created = new LinkedHashMap<>();
        group.put("channels", created);
        return created;
    }

    /**
     * This is an unchecked cast with no copy. Callers rely on changes reaching the original map.
     */
    private Map<String, Object> mutableMap(Map<?, ?> map) {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) map;
        return result;
    }

    /**
     * Only a null value, including an absent key, is replaced. Empty strings pass through
     * unchanged.
     */
    private Object valueOrDefault(Map<?, ?> map, String key, Object fallback) {
        Object value = map.get(key);
        return value == null ? fallback : value;
    }

    /**
     * The channels map is keyed by normalized channel id.
     */
    public record RadioGroup(String id, String displayName, Map<String, RadioChannel> channels) {
    }

    public record RadioChannel(String id, String displayName) {
    }
}
