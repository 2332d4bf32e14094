/*
 * Builds one administrative command tree and registers it under three aliases. Each subcommand is
 * routed to a handler that reads or changes state held by the shared RadioVoiceManager and reports
 * back to the command source. Access is decided per node by predicates: the root needs admin or
 * give rights, most subcommands also need admin, give needs give rights, and status adds no check
 * beyond the root. Group ids for tab completion are read from the manager on every completion
 * request, so groups created or deleted by these same commands show up without registering again.
 * Handlers return 1 on success and 0 when validation or a manager operation fails.
 */
package com.dravonix.genesisradiovoice.command;

import com.dravonix.genesisradiovoice.GenesisRadioVoice;
import com.dravonix.genesisradiovoice.api.RadioProfile;
import com.dravonix.genesisradiovoice.config.ConfigManager;
import com.dravonix.genesisradiovoice.server.RadioGroupManager;
import com.dravonix.genesisradiovoice.server.RadioVoiceManager;
import com.dravonix.genesisradiovoice.voice.VoicechatBridgeStatus;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.ModList;

/**
 * Keeps no state beyond its two collaborators, so every handler and permission check reads current
 * values from them at execution time.
 */
public final class GenesisRadioVoiceCommand
{
    /**
     * Source of groups, profiles, transmissions, radio items, the permission lookup and the
     * external hook state that every handler queries or changes.
     */
    private final RadioVoiceManager manager;
    /**
     * Supplies message components by key and permission node strings, each read with a fallback
     * default given at the call site.
     */
    private final ConfigManager config;

    public GenesisRadioVoiceCommand(RadioVoiceManager manager, ConfigManager config)
    {
        this.manager = manager;
        this.config = config;
    }

    /**
     * Registers the same tree under three root names, so the aliases behave identically; each call
     * to root builds a fresh builder, so the three trees share no node objects.
     */
    public void register(RegisterCommandsEvent event)
    {
        event.getDispatcher().register(root("genesisradiovoice"));
        event.getDispatcher().register(root("grvoice"));
        event.getDispatcher().register(root("radiovoice"));
    }

    /**
     * Argument names passed to the builder ("jugador", "grupo", "canal", "nombre") must match the
     * strings used by the getters inside each executes lambda. Ids use word(), so they are single
     * tokens without spaces, while display names use greedyString() and therefore sit last in
     * their chain, taking the rest of the input. For example "/grvoice createchannel alpha c1
     * Canal Uno" gives group "alpha", channel "c1" and display name "Canal Uno".
     */
    private LiteralArgumentBuilder<CommandSourceStack> root(String name)
    {
        // The suggestion lambdas stream the manager's current group ids on each request.
        // setchannel's channel argument offers no suggestions because the valid channels depend on
        // the target's group, which is only checked when setChannel runs.
        return Commands.m_82127_(name)
                .requires(this::canUseRoot)
                .then(Commands.m_82127_("reload")
                        .requires(this::canAdmin)
                        .executes(context -> reload(context.getSource())))
                .then(Commands.m_82127_("debug")
                        .requires(this::canAdmin)
                        .executes(context -> debug(context.getSource())))
                .then(Commands.m_82127_("status")
                        .executes(context -> status(context.getSource())))
                .then(Commands.m_82127_("give")
                        .requires(this::canGive)
                        .then(Commands.m_82127_("radio")
                                .then(Commands.m_82129_("jugador", EntityArgument.m_91466_())
                                        .executes(context -> giveRadio(context.getSource(), EntityArgument.m_91474_(context, "jugador"))))))
                .then(Commands.m_82127_("groups")
                        .requires(this::canAdmin)
                        .executes(context -> groups(context.getSource())))
                .then(Commands.m_82127_("channels")
                        .requires(this::canAdmin)
                        .then(Commands.m_82129_("grupo", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82981_(
                                        manager.groups().groups().stream().map(RadioGroupManager.RadioGroup::id),
                                        builder))
                                .executes(context -> channels(context.getSource(), StringArgumentType.getString(context, "grupo")))))
                .then(Commands.m_82127_("info")
                        .requires(this::canAdmin)
                        .then(Commands.m_82129_("jugador", EntityArgument.m_91466_())
                                .executes(context -> info(context.getSource(), EntityArgument.m_91474_(context, "jugador")))))
                .then(Commands.m_82127_("setgroup")
                        .requires(this::canAdmin)
                        .then(Commands.m_82129_("jugador", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("grupo", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.m_82981_(
                                                manager.groups().groups().stream().map(RadioGroupManager.RadioGroup::id),
                                                builder))
                                        .executes(context -> setGroup(context.getSource(), EntityArgument.m_91474_(context, "jugador"), StringArgumentType.getString(context, "grupo"))))))
                .then(Commands.m_82127_("setchannel")
                        .requires(this::canAdmin)
                        .then(Commands.m_82129_("jugador", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("canal", StringArgumentType.word())
                                        .executes(context -> setChannel(context.getSource(), EntityArgument.m_91474_(context, "jugador"), StringArgumentType.getString(context, "canal"))))))
                .then(Commands.m_82127_("creategroup")
                        .requires(this::canAdmin)
                        .then(Commands.m_82129_("grupo", StringArgumentType.word())
                                .then(Commands.m_82129_("nombre", StringArgumentType.greedyString())
                                        .executes(context -> createGroup(context.getSource(), StringArgumentType.getString(context, "grupo"), StringArgumentType.getString(context, "nombre"))))))
                .then(Commands.m_82127_("deletegroup")
                        .requires(this::canAdmin)
                        .then(Commands.m_82129_("grupo", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82981_(
                                        manager.groups().groups().stream().map(RadioGroupManager.RadioGroup::id),
                                        builder))
                                .executes(context -> deleteGroup(context.getSource(), StringArgumentType.getString(context, "grupo")))))
                .then(Commands.m_82127_("renamegroup")
                        .requires(this::canAdmin)
                        .then(Commands.m_82129_("grupo", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82981_(
                                        manager.groups().groups().stream().map(RadioGroupManager.RadioGroup::id),
                                        builder))
                                .then(Commands.m_82129_("nombre", StringArgumentType.greedyString())
                                        .executes(context -> renameGroup(context.getSource(), StringArgumentType.getString(context, "grupo"), StringArgumentType.getString(context, "nombre"))))))
                .then(Commands.m_82127_("createchannel")
                        .requires(this::canAdmin)
                        .then(Commands.m_82129_("grupo", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82981_(
                                        manager.groups().groups().stream().map(RadioGroupManager.RadioGroup::id),
                                        builder))
                                .then(Commands.m_82129_("canal", StringArgumentType.word())
                                        .then(Commands.m_82129_("nombre", StringArgumentType.greedyString())
                                                .executes(context -> createChannel(context.getSource(), StringArgumentType.getString(context, "grupo"), StringArgumentType.getString(context, "canal"), StringArgumentType.getString(context, "nombre")))))))
                .then(Commands.m_82127_("deletechannel")
                        .requires(this::canAdmin)
                        .then(Commands.m_82129_("grupo", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82981_(
                                        manager.groups().groups().stream().map(RadioGroupManager.RadioGroup::id),
                                        builder))
                                .then(Commands.m_82129_("canal", StringArgumentType.word())
                                        .executes(context -> deleteChannel(context.getSource(), StringArgumentType.getString(context, "grupo"), StringArgumentType.getString(context, "canal"))))))
                .then(Commands.m_82127_("renamechannel")
                        .requires(this::canAdmin)
                        .then(Commands.m_82129_("grupo", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82981_(
                                        manager.groups().groups().stream().map(RadioGroupManager.RadioGroup::id),
                                        builder))
                                .then(Commands.m_82129_("canal", StringArgumentType.word())
                                        .then(Commands.m_82129_("nombre", StringArgumentType.greedyString())
                                                .executes(context -> renameChannel(context.getSource(), StringArgumentType.getString(context, "grupo"), StringArgumentType.getString(context, "canal"), StringArgumentType.getString(context, "nombre")))))));
    }

    /**
     * Reloads through the mod's static instance rather than through the injected manager, then
     * sends the configured "reloaded" message; the result is always 1 because nothing returned by
     * the reload is checked here.
     */
    private int reload(CommandSourceStack source)
    {
        GenesisRadioVoice.instance().reloadAll();
        source.m_288197_(() -> config.message("reloaded"), false);
        return 1;
    }

    /**
     * Sends each diagnostic as its own message line. Counters and the transmitter list are read
     * from the transmissions tracker at call time, so repeated runs show live values.
     */
    private int debug(CommandSourceStack source)
    {
        source.m_288197_(() -> Component.m_237113_("GenesisRadioVoice Debug:"), false);
        source.m_288197_(() -> Component.m_237113_("- Config: " + config.configDirectory()), false);
        source.m_288197_(() -> Component.m_237113_("- Radio material: " + manager.radioItems().configuredMaterialId()), false);
        source.m_288197_(() -> Component.m_237113_("- Radio NBT key: " + manager.radioItems().nbtKey()), false);
        source.m_288197_(() -> Component.m_237113_("- Required to transmit: " + manager.radioItemRequired()), false);
        source.m_288197_(() -> Component.m_237113_("- Active transmitters: " + activeTransmitters(source)), false);
        source.m_288197_(() -> Component.m_237113_("- Forwarded voice packets: " + manager.transmissions().forwardedPackets()), false);
        source.m_288197_(() -> Component.m_237113_("- Cancelled proximity packets: " + manager.transmissions().cancelledProximityPackets()), false);
        source.m_288197_(() -> Component.m_237113_("- Last voice error: " + lastVoiceError()), false);
        return 1;
    }

    /**
     * Mixes loader-level facts (whether the voice chat mod ids are loaded) with bridge flags from
     * VoicechatBridgeStatus. A mod can therefore be reported as loaded while its plugin or events
     * are not.
     */
    private int status(CommandSourceStack source)
    {
        var groups = manager.groups().groups();
        // Total channels across all groups, shown with the group count; for example, two groups
        // holding 3 and 1 channels print "2/4".
        int channels = groups.stream().mapToInt(group -> group.channels().size()).sum();
        source.m_288197_(() -> Component.m_237113_("GenesisRadioVoice Status:"), false);
        source.m_288197_(() -> Component.m_237113_("- Mod loaded: true"), false);
        source.m_288197_(() -> Component.m_237113_("- Simple Voice Chat mod: " + loaded("voicechat")), false);
        source.m_288197_(() -> Component.m_237113_("- Simple Voice Chat API mod: " + loaded("voicechat_api")), false);
        source.m_288197_(() -> Component.m_237113_("- Voicechat plugin loaded: " + VoicechatBridgeStatus.isPluginLoaded()), false);
        source.m_288197_(() -> Component.m_237113_("- Voicechat events registered: " + VoicechatBridgeStatus.areEventsRegistered()), false);
        source.m_288197_(() -> Component.m_237113_("- Voicechat API active: " + VoicechatBridgeStatus.isApiAvailable()), false);
        // Reports "fallback YAML" whenever the hook says it is unavailable, and "detected"
        // otherwise.
        source.m_288197_(() -> Component.m_237113_("- GenesisRadioSystems: " + (manager.genesisHook().available() ? "detected" : "fallback YAML")), false);
        source.m_288197_(() -> Component.m_237113_("- Active transmitters: " + manager.transmissions().activeCount()), false);
        source.m_288197_(() -> Component.m_237113_("- Groups/channels loaded: " + groups.size() + "/" + channels), false);
        source.m_288197_(() -> Component.m_237113_("- Radio item: " + manager.radioItems().configuredMaterialId() + " / NBT " + manager.radioItems().nbtKey()), false);
        source.m_288197_(() -> Component.m_237113_("- Keybind: registered on client when the mod is installed (default V channel, B group)"), false);
        // Shows the permission node names actually in effect: a configured value when the key is
        // set, otherwise the default written here.
        source.m_288197_(() -> Component.m_237113_("- Permissions: " + config.string("permissions.use-radio", "genesisradio.voice.use") + ", " + config.string("permissions.talk-channel", "genesisradio.voice.talk.channel") + ", " + config.string("permissions.talk-group", "genesisradio.voice.talk.group")), false);
        // Any exception from obtaining a player from the source, or from the radio check, is
        // treated as a non-player source and replaced by the skipped line, so status still
        // completes.
        try
        {
            ServerPlayer player = source.m_81375_();
            source.m_288197_(() -> Component.m_237113_("- You have valid radio: " + manager.hasRadio(player.m_20148_())), false);
        }
        catch (Exception ignored)
        {
            source.m_288197_(() -> Component.m_237113_("- Console source: radio inventory check skipped"), false);
        }
        source.m_288197_(() -> Component.m_237113_("- Last voice error: " + lastVoiceError()), false);
        return 1;
    }

    /**
     * Gives the radio first and only then sends the two messages: the sender's message fills the
     * "player" placeholder with the target's profile name, and the target receives
     * "radio-received" separately.
     */
    private int giveRadio(CommandSourceStack source, ServerPlayer target)
    {
        manager.giveRadio(target);
        source.m_288197_(() -> config.message("radio-given", Map.of("player", target.m_36316_().getName())), true);
        target.m_213846_(config.message("radio-received"));
        return 1;
    }

    /**
     * Prints "name: group/channel (source)" from the stored profile, or "sin grupo/canal." when
     * the manager returns no profile. A present profile is printed as-is even if its group is
     * unset.
     */
    private int info(CommandSourceStack source, ServerPlayer target)
    {
        Optional<RadioProfile> profile = manager.getProfile(target.m_20148_());
        if (profile.isEmpty())
        {
            source.m_288197_(() -> Component.m_237113_(target.m_36316_().getName() + ": sin grupo/canal."), false);
            return 1;
        }

        RadioProfile value = profile.get();
        source.m_288197_(() -> Component.m_237113_(target.m_36316_().getName() + ": " + value.group() + "/" + value.channel() + " (" + value.source() + ")"), false);
        return 1;
    }

    private int groups(CommandSourceStack source)
    {
        // Joins the entries with ", " through reduce, and an empty stream falls back to "sin
        // grupos"; groups a (Alpha) and b (Beta) print "Grupos: a (Alpha), b (Beta)".
        String text = manager.groups().groups().stream().map(group -> group.id() + " (" + group.displayName() + ")").reduce((left, right) -> left + ", " + right).orElse("sin grupos");
        source.m_288197_(() -> Component.m_237113_("Grupos: " + text), false);
        return 1;
    }

    /**
     * Joins the manager's channel list for the given id the same way, and falls back to "sin
     * canales" when that list is empty.
     */
    private int channels(CommandSourceStack source, String group)
    {
        String text = manager.groups().channels(group).stream().map(channel -> channel.id() + " (" + channel.displayName() + ")").reduce((left, right) -> left + ", " + right).orElse("sin canales");
        source.m_288197_(() -> Component.m_237113_("Canales " + group + ": " + text), false);
        return 1;
    }

    /**
     * Rejects unknown group ids before anything changes and returns 0 with the "unknown-group"
     * error, so setGroup is only reached with an id the manager reports as existing.
     */
    private int setGroup(CommandSourceStack source, ServerPlayer target, String group)
    {
        if (!manager.groups().groupExists(group))
        {
            source.m_81352_(config.message("unknown-group"));
            return 0;
        }

        manager.groups().setGroup(target, group);
        source.m_288197_(() -> config.message("player-updated"), false);
        return 1;
    }

    /**
     * The channel is validated against the target's current group, so the group must be set first.
     * If the target is in "alpha" and "c1" exists only in "beta", the command fails with
     * "unknown-channel"; with no profile or no group it fails with "no-group".
     */
    private int setChannel(CommandSourceStack source, ServerPlayer target, String channel)
    {
        Optional<RadioProfile> profile = manager.getProfile(target.m_20148_());
        if (profile.isEmpty() || !profile.get().hasGroup())
        {
            source.m_81352_(config.message("no-group"));
            return 0;
        }

        if (!manager.groups().channelExists(profile.get().group(), channel))
        {
            source.m_81352_(config.message("unknown-channel"));
            return 0;
        }

        // Only the channel id is passed; the group stays whatever the profile already holds, which
        // is the group the channel was just checked against.
        manager.groups().setChannel(target, channel);
        source.m_288197_(() -> config.message("player-updated"), false);
        return 1;
    }

    /**
     * Maps the manager's boolean to a fixed message and to 1 or 0. The manager alone decides what
     * blocks creation, for example an existing id.
     */
    private int createGroup(CommandSourceStack source, String group, String displayName)
    {
        boolean created = manager.groups().createGroup(group, displayName);
        source.m_288197_(() -> Component.m_237113_(created ? "Grupo creado." : "No se pudo crear el grupo."), false);
        return created ? 1 : 0;
    }

    /**
     * Same pattern: a false result from the manager is reported as "Grupo no encontrado." and
     * returns 0.
     */
    private int deleteGroup(CommandSourceStack source, String group)
    {
        boolean deleted = manager.groups().deleteGroup(group);
        source.m_288197_(() -> Component.m_237113_(deleted ? "Grupo eliminado." : "Grupo no encontrado."), false);
        return deleted ? 1 : 0;
    }

    /**
     * Changes only the display name; the group id stays the same, so players already assigned to
     * it are matched by the same id.
     */
    private int renameGroup(CommandSourceStack source, String group, String displayName)
    {
        boolean renamed = manager.groups().renameGroup(group, displayName);
        source.m_288197_(() -> Component.m_237113_(renamed ? "Grupo renombrado." : "Grupo no encontrado."), false);
        return renamed ? 1 : 0;
    }

    /**
     * The group id comes first, so channel ids are scoped to a group. The manager's false result,
     * whatever its cause, is reported as a creation failure.
     */
    private int createChannel(CommandSourceStack source, String group, String channel, String displayName)
    {
        boolean created = manager.groups().createChannel(group, channel, displayName);
        source.m_288197_(() -> Component.m_237113_(created ? "Canal creado." : "No se pudo crear el canal."), false);
        return created ? 1 : 0;
    }

    /**
     * Deletes by group and channel id together, and any false from the manager is reported as
     * "Canal no encontrado."
     */
    private int deleteChannel(CommandSourceStack source, String group, String channel)
    {
        boolean deleted = manager.groups().deleteChannel(group, channel);
        source.m_288197_(() -> Component.m_237113_(deleted ? "Canal eliminado." : "Canal no encontrado."), false);
        return deleted ? 1 : 0;
    }

    /**
     * Changes only the channel's display name, looked up by group and channel id, and returns 0
     * when the manager reports no match.
     */
    private int renameChannel(CommandSourceStack source, String group, String channel, String displayName)
    {
        boolean renamed = manager.groups().renameChannel(group, channel, displayName);
        source.m_288197_(() -> Component.m_237113_(renamed ? "Canal renombrado." : "Canal no encontrado."), false);
        return renamed ? 1 : 0;
    }

    /**
     * Checks in order: the source's level-2 test, then sources without an entity, then the
     * manager's admin lookup for the player. The first that passes grants access.
     */
    private boolean canAdmin(CommandSourceStack source)
    {
        if (source.m_6761_(2))
        {
            return true;
        }

        // Sources without an entity (console, command blocks) are trusted
        if (source.m_81373_() == null)
        {
            return true;
        }

        // Any exception from the player lookup or the admin check denies access instead of failing
        // command parsing.
        try
        {
            return manager.permissions().isAdmin(source.m_81375_());
        }
        catch (Exception ignored)
        {
            return false;
        }
    }

    /**
     * Admin rights imply give rights. Otherwise the player needs the configured "permissions.give"
     * node, which defaults to "genesisradio.voice.give".
     */
    private boolean canGive(CommandSourceStack source)
    {
        if (canAdmin(source))
        {
            return true;
        }

        if (source.m_81373_() == null)
        {
            return true;
        }

        // As in canAdmin, an exception from the player lookup or the permission check denies
        // rather than propagates.
        try
        {
            ServerPlayer player = source.m_81375_();
            return manager.permissions().has(player, config.string("permissions.give", "genesisradio.voice.give"));
        }
        catch (Exception ignored)
        {
            return false;
        }
    }

    /**
     * Decides whether the root node is visible at all. Child nodes with their own requires filter
     * further, so a user with give rights but not admin rights sees only give and status.
     */
    private boolean canUseRoot(CommandSourceStack source)
    {
        return canAdmin(source) || canGive(source);
    }

    /**
     * Asks the loader whether a mod id is present, which says nothing about whether its voice chat
     * plugin hooked in.
     */
    private boolean loaded(String modId)
    {
        return ModList.get().isLoaded(modId);
    }

    /**
     * Formats each active transmission as name/mode/group/channel, with the mode's enum name
     * lowercased, joins them with ", ", and prints "none" when there are none.
     */
    private String activeTransmitters(CommandSourceStack source)
    {
        return manager.transmissions().activeTransmissions().stream()
                .map(transmission -> playerName(source, transmission.playerId()) + "/" + transmission.mode().name().toLowerCase() + "/" + transmission.profile().group() + "/" + transmission.profile().channel())
                .reduce((left, right) -> left + ", " + right)
                .orElse("none");
    }

    private String playerName(CommandSourceStack source, UUID playerId)
    {
        // Resolves the id through the source's server player list; when that returns null, the raw
        // UUID string is shown instead of a name.
        ServerPlayer player = source.m_81377_().m_6846_().m_11259_(playerId);
        return player == null ? playerId.toString() : player.m_36316_().getName();
    }

    /**
     * Returns "none" for a null or blank error. Otherwise it prefixes the recorded time when one
     * exists, giving "time - error", or returns the bare error when no time was recorded.
     */
    private String lastVoiceError()
    {
        String error = VoicechatBridgeStatus.lastError();
        if (error == null || error.isBlank())
        {
            return "none";
        }
        return VoicechatBridgeStatus.lastErrorAt() == null ? error : VoicechatBridgeStatus.lastErrorAt() + " - " + error;
    }
}
