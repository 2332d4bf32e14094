/*
 * Builds the administrative command tree for the radio voice system and registers it under three
 * root names, gating every subcommand behind canAdmin. Each leaf parses its arguments and calls
 * one handler, which reads or changes radio groups, channels and player profiles through the
 * shared RadioVoiceManager. Handlers report back to the command source with messages taken from
 * ConfigManager or built inline. They return 1 on success and 0 when validation or the group
 * manager rejects the request.
 */
package com.dravonix.genesisradiovoice.command;

import com.dravonix.genesisradiovoice.GenesisRadioVoice;
import com.dravonix.genesisradiovoice.api.RadioProfile;
import com.dravonix.genesisradiovoice.config.ConfigManager;
import com.dravonix.genesisradiovoice.server.RadioGroupManager;
import com.dravonix.genesisradiovoice.server.RadioVoiceManager;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

public final class GenesisRadioVoiceCommand {
    /**
     * Single gateway to runtime state: groups, transmissions, player profiles and permissions are
     * all reached through it, so every handler sees the same live data.
     */
    private final RadioVoiceManager manager;
    /**
     * Supplies message components by key (for example "reloaded", "unknown-group",
     * "player-updated"); only the reload, setgroup and setchannel paths use it, while the other
     * handlers build literal text.
     */
    private final ConfigManager config;

    public GenesisRadioVoiceCommand(RadioVoiceManager manager, ConfigManager config) {
        this.manager = manager;
        this.config = config;
    }

    /**
     * Registers three independent copies of the same tree, one per alias, so every alias gets the
     * same subcommands and permission check; root is called once per alias and returns a new
     * builder each time.
     */
    public void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(root("genesisradiovoice"));
        event.getDispatcher().register(root("grvoice"));
        event.getDispatcher().register(root("radiovoice"));
    }

    /**
     * The requires call on the root applies canAdmin to the whole tree, so no subcommand needs its
     * own check. Group-id suggestions are recomputed from manager.groups().groups() each time they
     * are requested, so a group made with creategroup is offered at once. Arguments read with
     * greedyString sit last because they take the rest of the input: "creategroup alpha Team
     * Alpha" gives grupo "alpha" and nombre "Team Alpha", while word() stops at the first space.
     * The canal arguments have no suggestion provider.
     */
    private LiteralArgumentBuilder<CommandSourceStack> root(String name) {
        return Commands.m_82127_(name)
                .requires(this::canAdmin)
                .then(Commands.m_82127_("reload").executes(context -> reload(context.getSource())))
                .then(Commands.m_82127_("debug").executes(context -> debug(context.getSource())))
                .then(Commands.m_82127_("status").executes(context -> status(context.getSource())))
                .then(Commands.m_82127_("groups").executes(context -> groups(context.getSource())))
                .then(Commands.m_82127_("channels")
                        .then(Commands.m_82129_("grupo", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82981_(manager.groups().groups().stream().map(RadioGroupManager.RadioGroup::id), builder))
                                .executes(context -> channels(context.getSource(), StringArgumentType.getString(context, "grupo")))))
                .then(Commands.m_82127_("info")
                        .then(Commands.m_82129_("jugador", EntityArgument.m_91466_())
                                .executes(context -> info(context.getSource(), EntityArgument.m_91474_(context, "jugador")))))
                .then(Commands.m_82127_("setgroup")
                        .then(Commands.m_82129_("jugador", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("grupo", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.m_82981_(manager.groups().groups().stream().map(RadioGroupManager.RadioGroup::id), builder))
                                        .executes(context -> setGroup(context.getSource(), EntityArgument.m_91474_(context, "jugador"), StringArgumentType.getString(context, "grupo"))))))
                .then(Commands.m_82127_("setchannel")
                        .then(Commands.m_82129_("jugador", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("canal", StringArgumentType.word())
                                        .executes(context -> setChannel(context.getSource(), EntityArgument.m_91474_(context, "jugador"), StringArgumentType.getString(context, "canal"))))))
                .then(Commands.m_82127_("creategroup")
                        .then(Commands.m_82129_("grupo", StringArgumentType.word())
                                .then(Commands.m_82129_("nombre", StringArgumentType.greedyString())
                                        .executes(context -> createGroup(context.getSource(), StringArgumentType.getString(context, "grupo"), StringArgumentType.getString(context, "nombre"))))))
                .then(Commands.m_82127_("deletegroup")
                        .then(Commands.m_82129_("grupo", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82981_(manager.groups().groups().stream().map(RadioGroupManager.RadioGroup::id), builder))
                                .executes(context -> deleteGroup(context.getSource(), StringArgumentType.getString(context, "grupo")))))
                .then(Commands.m_82127_("renamegroup")
                        .then(Commands.m_82129_("grupo", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82981_(manager.groups().groups().stream().map(RadioGroupManager.RadioGroup::id), builder))
                                .then(Commands.m_82129_("nombre", StringArgumentType.greedyString())
                                        .executes(context -> renameGroup(context.getSource(), StringArgumentType.getString(context, "grupo"), StringArgumentType.getString(context, "nombre"))))))
                .then(Commands.m_82127_("createchannel")
                        .then(Commands.m_82129_("grupo", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82981_(manager.groups().groups().stream().map(RadioGroupManager.RadioGroup::id), builder))
                                .then(Commands.m_82129_("canal", StringArgumentType.word())
                                        .then(Commands.m_82129_("nombre", StringArgumentType.greedyString())
                                                .executes(context -> createChannel(context.getSource(), StringArgumentType.getString(context, "grupo"), StringArgumentType.getString(context, "canal"), StringArgumentType.getString(context, "nombre")))))))
                .then(Commands.m_82127_("deletechannel")
                        .then(Commands.m_82129_("grupo", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82981_(manager.groups().groups().stream().map(RadioGroupManager.RadioGroup::id), builder))
                                .then(Commands.m_82129_("canal", StringArgumentType.word())
                                        .executes(context -> deleteChannel(context.getSource(), StringArgumentType.getString(context, "grupo"), StringArgumentType.getString(context, "canal"))))))
                .then(Commands.m_82127_("renamechannel")
                        .then(Commands.m_82129_("grupo", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82981_(manager.groups().groups().stream().map(RadioGroupManager.RadioGroup::id), builder))
                                .then(Commands.m_82129_("canal", StringArgumentType.word())
                                        .then(Commands.m_82129_("nombre", StringArgumentType.greedyString())
                                                .executes(context -> renameChannel(context.getSource(), StringArgumentType.getString(context, "grupo"), StringArgumentType.getString(context, "canal"), StringArgumentType.getString(context, "nombre")))))));
    }

    /**
     * Delegates to the mod-wide reloadAll and then confirms; it returns 1 whether or not the
     * reload changed anything, because nothing is checked here.
     */
    private int reload(CommandSourceStack source) {
        GenesisRadioVoice.instance().reloadAll();
        source.m_288197_(() -> config.message("reloaded"), false);
        return 1;
    }

    /**
     * Reports three counters read from manager.transmissions() in one line, as a quick view of
     * live transmission activity.
     */
    private int debug(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("GenesisRadioVoice debug: active=" + manager.transmissions().activeCount()
                + ", packets=" + manager.transmissions().forwardedPackets()
                + ", proximityCancelled=" + manager.transmissions().cancelledProximityPackets()), false);
        return 1;
    }

    /**
     * Most lines are fixed text. Only the active transmitter count and the profile source line
     * depend on state, and the profile source reads "fallback/missing" exactly when the group list
     * is empty. For example, with zero groups loaded it prints "fallback/missing".
     */
    private int status(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("GenesisRadioVoice Status:"), false);
        source.m_288197_(() -> Component.m_237113_("- Mod loaded: true"), false);
        source.m_288197_(() -> Component.m_237113_("- Server bridge: required in /plugins"), false);
        source.m_288197_(() -> Component.m_237113_("- Active transmitters: " + manager.transmissions().activeCount()), false);
        source.m_288197_(() -> Component.m_237113_("- GenesisRadioSystems profile source: " + (manager.groups().groups().isEmpty() ? "fallback/missing" : "loaded")), false);
        return 1;
    }

    /**
     * Looks up the profile by the target's m_20148_ value. A player with no profile still counts
     * as a successful query (returns 1) and is reported as having no group or channel.
     */
    private int info(CommandSourceStack source, ServerPlayer target) {
        Optional<RadioProfile> profile = manager.getProfile(target.m_20148_());
        if (profile.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_(target.m_36316_().getName() + ": sin grupo/canal."), false);
            return 1;
        }
        RadioProfile value = profile.get();
        // value is captured before the lambda, so the message shows the profile as it was at
        // lookup time, formatted as group/channel followed by the source in parentheses.
        source.m_288197_(() -> Component.m_237113_(target.m_36316_().getName() + ": " + value.group() + "/" + value.channel() + " (" + value.source() + ")"), false);
        return 1;
    }

    /**
     * Joins the entries pairwise with reduce. An empty group list yields an empty Optional and
     * falls back to "sin grupos". For example, groups a (Alpha) and b (Beta) produce "Grupos: a
     * (Alpha), b (Beta)".
     */
    private int groups(CommandSourceStack source) {
        String text = manager.groups().groups().stream()
                .map(group -> group.id() + " (" + group.displayName() + ")")
                .reduce((left, right) -> left + ", " + right)
                .orElse("sin grupos");
        source.m_288197_(() -> Component.m_237113_("Grupos: " + text), false);
        return 1;
    }

    /**
     * Same joining scheme as groups. The group id is passed to manager.groups().channels without
     * checking it first, so the output for an unknown id depends on what that call returns; an
     * empty list prints "sin canales".
     */
    private int channels(CommandSourceStack source, String group) {
        String text = manager.groups().channels(group).stream()
                .map(channel -> channel.id() + " (" + channel.displayName() + ")")
                .reduce((left, right) -> left + ", " + right)
                .orElse("sin canales");
        source.m_288197_(() -> Component.m_237113_("Canales " + group + ": " + text), false);
        return 1;
    }

    /**
     * Validates the group id before writing, so an unknown id sends the "unknown-group" error and
     * returns 0 without touching the player.
     */
    private int setGroup(CommandSourceStack source, ServerPlayer target, String group) {
        if (!manager.groups().groupExists(group)) {
            source.m_81352_(config.message("unknown-group"));
            return 0;
        }
        manager.groups().setGroup(target, group);
        source.m_288197_(() -> config.message("player-updated"), false);
        return 1;
    }

    /**
     * Channels are scoped to a group, so the channel is checked against the target's current
     * group. A player must be assigned a group with setgroup before setchannel can succeed.
     */
    private int setChannel(CommandSourceStack source, ServerPlayer target, String channel) {
        Optional<RadioProfile> profile = manager.getProfile(target.m_20148_());
        // The profile presence and hasGroup checks must come before channelExists, which needs
        // profile.get().group().
        if (profile.isEmpty() || !profile.get().hasGroup()) {
            source.m_81352_(config.message("no-group"));
            return 0;
        }
        if (!manager.groups().channelExists(profile.get().group(), channel)) {
            source.m_81352_(config.message("unknown-channel"));
            return 0;
        }
        manager.groups().setChannel(target, channel);
        source.m_288197_(() -> config.message("player-updated"), false);
        return 1;
    }

    /**
     * The boolean from createGroup decides both the message and the return value. A false result
     * gives one generic failure message, so different causes of rejection are not told apart here.
     */
    private int createGroup(CommandSourceStack source, String group, String displayName) {
        boolean created = manager.groups().createGroup(group, displayName);
        source.m_288197_(() -> Component.m_237113_(created ? "Grupo creado." : "No se pudo crear el grupo."), false);
        return created ? 1 : 0;
    }

    /**
     * Returns 0 and reports "not found" whenever deleteGroup returns false, so any false result
     * from the group manager is worded as a missing group.
     */
    private int deleteGroup(CommandSourceStack source, String group) {
        boolean deleted = manager.groups().deleteGroup(group);
        source.m_288197_(() -> Component.m_237113_(deleted ? "Grupo eliminado." : "Grupo no encontrado."), false);
        return deleted ? 1 : 0;
    }

    /**
     * Only the display name changes; the group id used by setgroup and suggestions stays the same.
     */
    private int renameGroup(CommandSourceStack source, String group, String displayName) {
        boolean renamed = manager.groups().renameGroup(group, displayName);
        source.m_288197_(() -> Component.m_237113_(renamed ? "Grupo renombrado." : "Grupo no encontrado."), false);
        return renamed ? 1 : 0;
    }

    /**
     * The channel is created inside the given group. As with createGroup, every false result
     * shares one failure message and return value 0.
     */
    private int createChannel(CommandSourceStack source, String group, String channel, String displayName) {
        boolean created = manager.groups().createChannel(group, channel, displayName);
        source.m_288197_(() -> Component.m_237113_(created ? "Canal creado." : "No se pudo crear el canal."), false);
        return created ? 1 : 0;
    }

    /**
     * Uses the same scheme as deleteGroup: the manager's boolean drives both the message and the
     * return code.
     */
    private int deleteChannel(CommandSourceStack source, String group, String channel) {
        boolean deleted = manager.groups().deleteChannel(group, channel);
        source.m_288197_(() -> Component.m_237113_(deleted ? "Canal eliminado." : "Canal no encontrado."), false);
        return deleted ? 1 : 0;
    }

    /**
     * Changes only the channel's display name within the given group, leaving its id unchanged, so
     * assignments made with setchannel still match.
     */
    private int renameChannel(CommandSourceStack source, String group, String channel, String displayName) {
        boolean renamed = manager.groups().renameChannel(group, channel, displayName);
        source.m_288197_(() -> Component.m_237113_(renamed ? "Canal renombrado." : "Canal no encontrado."), false);
        return renamed ? 1 : 0;
    }

    /**
     * Evaluated by the root's requires clause, and so decides whether the whole tree is usable by
     * a source. The checks are tried in order, and the first one that passes grants access: the
     * m_6761_(2) check, then a missing entity, then the permissions manager.
     */
    private boolean canAdmin(CommandSourceStack source) {
        if (source.m_6761_(2)) {
            return true;
        }
        // Sources without an entity (e.g. the console) are always allowed.
        if (source.m_81373_() == null) {
            return true;
        }
        // Any exception from the permissions lookup or from m_81375_ is turned into a plain
        // denial, so the failure only hides the command instead of surfacing an error to the
        // source.
        try {
            // Reached only when m_81373_ returned non-null, so the source has an entity at this
            // point.
            return manager.permissions().isAdmin(source.m_81375_());
        } catch (Exception ignored) {
            return false;
        }
    }
}
