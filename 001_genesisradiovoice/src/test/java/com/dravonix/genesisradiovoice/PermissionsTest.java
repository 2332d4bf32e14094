/*
 * Checks the order in which permission sources answer. On a hybrid server Bukkit permissions
 * answer before the operator level; a LuckPerms answer is final, while an undefined node falls
 * through to the operator level. With listen permission required, a listen node must match exactly
 * or by a trailing wildcard. The give and admin nodes decide whether a player may run those
 * commands at all, since without them the command comes back as unknown.
 */
package com.dravonix.genesisradiovoice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 12: where RadioPermissionManager takes its answer from. */
class PermissionsTest {
    @TempDir
    Path dir;

    @Test
    void onAHybridServerBukkitAnswersBeforeTheOperatorLevel() throws Exception {
        // Bob, who is not op, gets use and talk.channel but not talk.group, so only CHANNEL may
        // transmit; later the admin node alone lets him list groups.
        String out = Standin.run(dir, "--voicechat --bukkit", "join Bob", "join Alice op",
                "/grvoice creategroup police Policia", "/grvoice createchannel police one Uno", "/grvoice setgroup Bob police",
                "/grvoice give radio Bob", "perm Bob genesisradio.voice.use true", "perm Bob genesisradio.voice.talk.channel true",
                "api Bob", "perm Alice genesisradio.voice.admin false", "Alice /grvoice groups", "perm Bob genesisradio.voice.admin true",
                "Bob /grvoice groups", "Bob key channel down");
        assertTrue(out.contains("* api canTransmit CHANNEL: true\n* api canTransmit GROUP: false"));
        assertTrue(out.contains("[Alice] Grupos: police (Policia)"));
        assertTrue(out.contains("[Bob] Grupos: police (Policia)"));
        assertTrue(out.contains("[Bob] §aTransmitiendo por radio: §fPolicia §7/ §fUno"));
    }

    @Test
    void luckPermsAnswerIsFinalAndAnUndefinedNodeFallsToTheOperatorLevel() throws Exception {
        // Alice is op, yet LuckPerms' explicit false on use blocks both modes; Bob gets talk.group
        // but no talk.channel, and since he is not op only GROUP is allowed.
        String out = Standin.run(dir, "--voicechat --luckperms", "join Alice op", "join Bob",
                "/grvoice creategroup police Policia", "/grvoice createchannel police one Uno", "/grvoice setgroup Alice police",
                "/grvoice setgroup Bob police", "/grvoice give radio Alice", "perm Alice genesisradio.voice.use false", "api Alice",
                "perm Bob genesisradio.voice.use true", "perm Bob genesisradio.voice.talk.group true", "api Bob",
                "perm Alice genesisradio.voice.use true", "Alice key channel down");
        // Alice is listed in the channel while she may not transmit, so channel membership does
        // not depend on permissions.
        assertTrue(out.contains("* api canTransmit CHANNEL: false\n* api canTransmit GROUP: false\n* api getPlayersInChannel police one: [Alice, Bob]"));
        assertTrue(out.contains("* api canTransmit CHANNEL: false\n* api canTransmit GROUP: true"));
        assertTrue(out.contains("[Alice] §aTransmitiendo por radio: §fPolicia §7/ §fUno"));
    }

    @Test
    void listenNodesExactOrWildcardAndTheAdminAndGiveRightsOnCommands() throws Exception {
        // Written before the run, so the first load already requires listen permission.
        Standin.configure(dir, Map.of("permissions.require-listen-permission", true));
        // Bob has the exact listen node, Carol the wildcard and Dave neither; Dave's give works
        // only after the give node, and groups only after the admin node.
        String out = Standin.run(dir, "--voicechat --luckperms", "join Alice op", "join Bob", "join Carol", "join Dave",
                "/grvoice creategroup police Policia", "/grvoice createchannel police one Uno", "/grvoice setgroup Alice police",
                "/grvoice setgroup Bob police", "/grvoice setgroup Carol police", "/grvoice setgroup Dave police", "/grvoice give radio Alice",
                "perm Bob genesisradio.voice.listen.police.one true", "perm Carol genesisradio.voice.listen.police.* true",
                "Alice key channel down", "Alice speak",
                "Dave /grvoice give radio Dave", "perm Dave genesisradio.voice.give true", "Dave /grvoice give radio Dave", "Dave /grvoice groups",
                "perm Dave genesisradio.voice.admin true", "Dave /grvoice groups");
        assertTrue(out.contains("[Bob] hears Alice on the radio"));
        assertTrue(out.contains("[Carol] hears Alice on the radio"));
        assertFalse(out.contains("[Dave] hears Alice on the radio"));
        assertTrue(out.contains("[Dave] Unknown or incomplete command, see below for error\n[Dave] grvoice give radio Dave<--[HERE]"));
        assertTrue(out.contains("[Dave] §aRadio entregada a §fDave§a."));
        assertTrue(out.contains("[Dave] Unknown or incomplete command, see below for error\n[Dave] grvoice groups<--[HERE]"));
        assertTrue(out.contains("[Dave] Grupos: police (Policia)"));
    }
}
