/*
 * Runs scripted command lines through Standin in a fresh temporary folder, then checks the printed
 * output and the YAML files written under config/genesisradiovoice. The tests cover startup
 * wiring, the status and debug reports, reload after a hand edit, group and channel management,
 * player assignment that must survive a second run, and giving the radio item. Lines starting with
 * "[console]" or "[name]" are messages to that sender, and lines starting with "*" report events
 * such as packets, HUD calls and inventory slots. The restart check works only because both runs
 * share the same folder.
 */
package com.dravonix.genesisradiovoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 to 7 of the 001 part: start, reports, reload, groups, channels, players, the radio item. */
class CommandsTest {
    /**
     * JUnit makes a new empty directory for each test, so each test starts with no config.yml or
     * players.yml.
     */
    @TempDir
    Path dir;

    @Test
    void startWritesConfigRegistersCommandsKeysAndChannel() throws Exception {
        // The same groups command is sent under three command roots, and a key press by Alice is
        // expected to show up as a packet to the server.
        String out = Standin.run(dir, "--voicechat", "join Alice op",
                "/genesisradiovoice groups", "/grvoice groups", "/radiovoice groups", "Alice key channel down", "hud");
        assertTrue(Files.exists(dir.resolve("config/genesisradiovoice/config.yml")));
        assertTrue(Files.exists(dir.resolve("config/genesisradiovoice/players.yml")));
        assertTrue(out.contains("Simple Voice Chat detectado. GenesisRadioVoice reenviara audio por radio."));
        // Exactly three, one per command root, proves each root answers with the same empty list.
        assertEquals(3, Standin.count(out, "[console] Grupos: sin grupos"));
        assertTrue(out.contains("* packet to the server from Alice: RadioKeyPacket[mode=CHANNEL, pressed=true]"));
        assertTrue(out.contains("* hud: nothing drawn"));
    }

    @Test
    void statusAndDebugForConsoleAndPlayerButNotForPlayersWithoutAdminRights() throws Exception {
        // Bob joins without op; his status is expected to come back as an unknown command rather
        // than as a refusal message.
        String out = Standin.run(dir, "--voicechat", "join Alice op", "join Bob",
                "/grvoice status", "Alice /grvoice status", "/grvoice debug", "Alice /grvoice debug", "Bob /grvoice status");
        assertTrue(out.contains("[console] - Voicechat API active: true"));
        assertTrue(out.contains("[console] - Console source: radio inventory check skipped"));
        assertTrue(out.contains("[Alice] - You have valid radio: false"));
        // toRealPath resolves symbolic links in the temporary path, so the expected text matches a
        // report that prints the resolved folder.
        assertTrue(out.contains("[console] - Config: " + dir.resolve("config/genesisradiovoice").toRealPath()));
        assertTrue(out.contains("[Alice] - Forwarded voice packets: 0"));
        assertTrue(out.contains("[Bob] Unknown or incomplete command, see below for error"));
    }

    @Test
    void reloadReadsConfigEditedByHand() throws Exception {
        // One Standin stays open across both sends, so the reload happens within the same run
        // rather than through a restart.
        try (Standin server = new Standin(dir)) {
            assertTrue(server.send("/grvoice groups").contains("Grupos: sin grupos"));
            // The file is edited between sends; the "&a" in the new message must come back as
            // "§a", so colour codes are applied to reloaded text.
            Standin.configure(dir, Map.of("groups", Map.of("ems", Map.of("display-name", "Sanitarios")), "messages.reloaded", "&aListo."));
            String out = server.send("/grvoice reload", "/grvoice groups");
            assertTrue(out.contains("[console] §aListo."));
            assertTrue(out.contains("[console] Grupos: ems (Sanitarios)"));
        }
    }

    @Test
    void groupsAreCreatedCompletedRenamedDeletedAndSaved() throws Exception {
        // "Police" differs from "police" only in case and is expected to fail, so group ids are
        // matched case-insensitively; "tab ... p" asks for completions of the prefix p.
        String out = Standin.run(dir, "", "join Alice op",
                "/grvoice creategroup police Policia Local", "/grvoice creategroup Police Otra",
                "Alice tab /grvoice renamegroup p", "/grvoice renamegroup police Policia Nacional", "/grvoice groups",
                "/grvoice creategroup fire Bomberos", "/grvoice deletegroup fire", "/grvoice deletegroup fire");
        assertTrue(out.contains("[console] Grupo creado."));
        assertTrue(out.contains("[console] No se pudo crear el grupo."));
        assertTrue(out.contains("[Alice] completions: police"));
        assertTrue(out.contains("[console] Grupos: police (Policia Nacional)"));
        assertTrue(out.contains("[console] Grupo eliminado."));
        assertTrue(out.contains("[console] Grupo no encontrado."));
        // Reads the saved file itself: the renamed display name is written and the deleted group
        // is gone.
        String saved = Files.readString(dir.resolve("config/genesisradiovoice/config.yml"));
        assertTrue(saved.contains("display-name: Policia Nacional"));
        assertFalse(saved.contains("Bomberos"));
    }

    @Test
    void channelsAreCreatedRenamedAndDeletedInsideTheirGroup() throws Exception {
        // Two creations succeed (police/one and police/two); the duplicate "one" and the channel
        // in the absent group "fire" make the two failures.
        String out = Standin.run(dir, "", "/grvoice creategroup police Policia",
                "/grvoice createchannel police one Canal Uno", "/grvoice createchannel police one Otro",
                "/grvoice createchannel fire one Uno", "/grvoice renamechannel police one Canal Central",
                "/grvoice createchannel police two Dos", "/grvoice deletechannel police two", "/grvoice deletechannel police two",
                "/grvoice channels police");
        assertEquals(2, Standin.count(out, "[console] Canal creado."));
        assertEquals(2, Standin.count(out, "[console] No se pudo crear el canal."));
        assertTrue(out.contains("[console] Canal renombrado."));
        assertTrue(out.contains("[console] Canal eliminado."));
        assertTrue(out.contains("[console] Canal no encontrado."));
        assertTrue(out.contains("[console] Canales police: one (Canal Central)"));
    }

    @Test
    void playerAssignmentIsCheckedAndKeptAcrossARestart() throws Exception {
        // Expected order: setchannel with no group, then an unknown group, then "Police" accepted,
        // then channel two refused because it belongs to fire, then channel one accepted, giving
        // two updates.
        String out = Standin.run(dir, "", "join Bob", "/grvoice creategroup police Policia",
                "/grvoice createchannel police one Uno", "/grvoice creategroup fire Bomberos", "/grvoice createchannel fire two Dos",
                "/grvoice setchannel Bob one", "/grvoice setgroup Bob ghosts", "/grvoice setgroup Bob Police",
                "/grvoice setchannel Bob two", "/grvoice setchannel Bob one", "/grvoice info Carol");
        assertTrue(out.contains("[console] §cNo tienes un grupo de radio asignado."));
        assertTrue(out.contains("[console] §cEse grupo no existe."));
        assertTrue(out.contains("[console] §cEse canal no existe en el grupo del jugador."));
        assertEquals(2, Standin.count(out, "[console] §aJugador actualizado."));
        assertTrue(out.contains("[console] No player was found"));
        // The mixed-case "Police" is stored in lower case.
        assertTrue(Files.readString(dir.resolve("config/genesisradiovoice/players.yml")).contains("group: police"));

        // A second run over the same folder, with no setgroup or setchannel, must still report
        // police/one, so both are read back from players.yml.
        String restarted = Standin.run(dir, "", "join Bob", "/grvoice info Bob");
        assertTrue(restarted.contains("[console] Bob: police/one (internal)"));
    }

    @Test
    void giveRadioMarksTheItemAndDropsItWhenTheInventoryIsFull() throws Exception {
        // Two joins, Alice's give, an inventory dump, then 36 console gives: 37 radios in all, and
        // exactly one is expected to drop, so each of the first 36 takes its own slot.
        String[] lines = new String[40];
        lines[0] = "join Alice op";
        lines[1] = "join Bob";
        lines[2] = "Alice /grvoice give radio Bob";
        lines[3] = "Bob inventory";
        for (int i = 4; i < lines.length; i++) {
            lines[i] = "/grvoice give radio Bob";
        }
        String out = Standin.run(dir, "", lines);
        // The lore's channel line is empty because Bob has no channel assigned.
        assertTrue(out.contains("* Bob slot 0: 1 minecraft:compass {genesis_radio_voice:1b,GenesisRadioVoiceRadio:1b,GenesisRadioVoiceType:'radio',"
                + "display:{Name:'{\"text\":\"§9§lRadio Genesis\"}',Lore:['{\"text\":\"§7Radio oficial de comunicacion\"}','{\"text\":\"§7Canal: §f\"}']}}"));
        assertTrue(out.contains("[Alice] §aRadio entregada a §fBob§a."));
        assertTrue(out.contains("[Bob] §aHas recibido una radio."));
        assertEquals(1, Standin.count(out, "* Bob dropped 1 minecraft:compass"));
    }
}
