package com.dravonix.genesisradiovoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 15, 16, 17, 19 and 20: the 002 part on a hybrid server with voicechat-bukkit. */
class HybridRadioTest {
    /** Alice (op, this machine's client) and Bob (op) on police/one, Carol (no rights) on police. */
    private static final String[] SETUP = {"join Alice op", "join Bob op", "join Carol",
        "/grvoice creategroup police Policia", "/grvoice createchannel police one Uno",
        "/grvoice setgroup Alice police", "/grvoice setgroup Bob police", "/grvoice setgroup Carol police"};

    @TempDir
    Path dir;

    /**
     * Prepends SETUP, so a script starts only after the three players, the police group and its
     * one channel exist.
     */
    private static String[] with(String... lines) {
        return Standin.after(SETUP, lines);
    }

    @Test
    void startRegistersTheBridgeOnceAndLogsWhenVoicechatBukkitIsAbsent() throws Exception {
        // Two reloads come before a single speak, and Bob's heard line is expected exactly once,
        // so repeated reloads must not multiply the path a voice packet takes.
        String out = Standin.run(dir, "--voicechat-bukkit", with("/grvoice reload", "/grvoice reload",
                "/radiovoice give radio Alice", "Alice key channel down", "Alice speak"));
        assertTrue(out.contains("[INFO] voicechat-bukkit detectado correctamente: voicechat 2.6.17"));
        assertTrue(out.contains("[INFO] GenesisRadioVoice listo: sin dependencia Forge voicechat."));
        assertEquals(1, Standin.count(out, "[Bob] hears Alice on the radio"));
        assertEquals(1, Standin.count(out, "[Alice] §aHas recibido una Radio Genesis."));

        // A second server in the same folder, started with --bukkit instead, lacks
        // voicechat-bukkit and is expected to log the warning.
        String absent = Standin.run(dir, "--bukkit");
        assertTrue(absent.contains("[WARNING] voicechat-bukkit no detectado. El servidor continuara sin voz por radio."));
    }

    @Test
    void bukkitGiveCommandWithItsAliasesCompletionsAndAnswers() throws Exception {
        // In order: console with no player, an unknown player, the /grvoicegive alias, Carol
        // without rights, a missing item word, Bob giving to himself, tab completion at each word,
        // his inventory, then Carol granted genesisradiovoice.admin.give giving to Alice.
        String out = Standin.run(dir, "--voicechat-bukkit", with("/radiovoice give radio", "/radiogive give radio Zed",
                "/grvoicegive give radio Bob", "Carol /radiovoice give radio", "Bob /radiovoice give", "Bob /radiovoice give radio",
                "Bob tab /radiogive ", "Bob tab /radiogive give r", "Bob tab /grvoicegive give radio C", "Bob inventory",
                "perm Carol genesisradiovoice.admin.give true", "Carol /radiogive give radio Alice", "Alice key channel down"));
        assertTrue(out.contains("[console] §cDebes indicar un jugador desde consola."));
        assertTrue(out.contains("[console] §cJugador no encontrado: §fZed"));
        // The newline ties the sender's confirmation to the receiver's notice, so Bob's notice
        // must follow the console's answer directly.
        assertTrue(out.contains("[console] §aRadio Genesis entregada a §fBob§a.\n[Bob] §aHas recibido una Radio Genesis."));
        assertTrue(out.contains("[Carol] §cNo tienes permiso para usar la radio."));
        assertTrue(out.contains("[Bob] §eUso: §f/radiovoice give radio [jugador]"));
        // Followed by the next prompt, so Bob giving to himself gets only the confirmation and no
        // separate received notice.
        assertTrue(out.contains("[Bob] §aRadio Genesis entregada a §fBob§a.\n> "));
        // The line must end right after the name, so each completion list holds only that one
        // entry: give for an empty word, radio for r, Carol for C.
        assertTrue(out.contains("[Bob] completions: give\n"));
        assertTrue(out.contains("[Bob] completions: radio\n"));
        assertTrue(out.contains("[Bob] completions: Carol\n"));
        // The radio item as given: a carrot on a stick with the configured name and lore, the lore
        // showing Canal N/A, and a byte flag under the plugin's key in PublicBukkitValues.
        assertTrue(out.contains("* Bob slot 0: 1 minecraft:carrot_on_a_stick {display:{Name:'{\"text\":\"§9§lRadio Genesis\"}',"
                + "Lore:['{\"text\":\"§7Radio oficial de comunicacion\"}','{\"text\":\"§7Canal: §fN/A\"}']},"
                + "PublicBukkitValues:{\"genesisradiovoice:genesis_radio_voice\":1b}}"));
        assertTrue(out.contains("[Carol] §aRadio Genesis entregada a §fAlice§a."));
        // Alice starting to transmit shows the radio Carol gave passes the push-to-talk item
        // check.
        assertTrue(out.contains("[Alice] §aTransmitiendo por radio: §fPolicia §7/ §fUno"));
    }

    @Test
    void radioVoiceThroughTheBridgeUnderRangeGlobalWorldAndListenRules() throws Exception {
        try (Standin server = new Standin(dir, "--voicechat-bukkit")) {
            Standin.configure(dir, Map.of("radio.default-range", 100.0));
            // Bob at 60 64 81 is sqrt(3600 + 6561), about 100.8 blocks from 0 64 0 where he is
            // sent back at the end, just past the 100 written above, so only the first speak
            // reaches him; Carol stays near and hears both, as her move to the nether comes after
            // the last speak.
            String near = server.send(with("/grvoice reload", "/radiovoice give radio Alice", "Alice key channel down",
                    "Alice speak", "Bob move 60 64 81", "Alice speak", "Carol dimension minecraft:the_nether", "Bob move 0 64 0"));
            assertEquals(1, Standin.count(near, "[Bob] hears Alice on the radio"));
            assertEquals(2, Standin.count(near, "[Carol] hears Alice on the radio"));
            // The speaker never hears her own transmission.
            assertFalse(near.contains("[Alice] hears Alice"));

            // configure only overwrites the keys it names, so radio.default-range 100 is still set
            // in this batch and later ones.
            Standin.configure(dir, Map.of("voicechat.max-radio-distance", 200.0, "permissions.require-listen-permission", true,
                    "voicechat.cancel-local-voice-while-radio", true));
            String listen = server.send("/grvoice reload", "Bob move 60 64 81", "Alice speak", "perm Bob genesisradio.voice.listen.police.one false",
                    "Alice speak", "perm Bob genesisradio.voice.listen.police.* false", "Alice speak");
            // Bob is an op and moves back to 60 64 81, within the 200 maximum; of the three
            // speaks, as the listen permissions are denied step by step, two are expected to reach
            // him.
            assertEquals(2, Standin.count(listen, "[Bob] hears Alice on the radio"));
            // With cancel-local-voice-while-radio on, no proximity line may appear while Alice
            // transmits.
            assertFalse(listen.contains("nearby"));

            Standin.configure(dir, Map.of("radio.allow-global-transmit", true, "voicechat.max-radio-distance", 10.0,
                    "permissions.require-listen-permission", false));
            // Key group with global transmit allowed: Carol is still in the nether and the maximum
            // distance is now 10, yet both listeners are expected to hear.
            String global = server.send("/grvoice reload", "Alice key group down", "Alice speak", "/grvoice debug");
            assertTrue(global.contains("[Bob] hears Alice on the radio"));
            assertTrue(global.contains("[Carol] hears Alice on the radio"));
            // The counters are read after all three batches; four proximity cancellations equal
            // the speaks made since cancel-local-voice-while-radio was switched on, three in the
            // listen batch and one here.
            assertTrue(global.contains("[console] GenesisRadioVoice debug: active=1, packets=5, proximityCancelled=4"));
        }
    }

    @Test
    void pushToTalkAndHudCheckTheRadioByMaterialNameAndModelData() throws Exception {
        try (Standin server = new Standin(dir, "--voicechat-bukkit")) {
            String start = server.send(with("/radiovoice give radio Alice", "Alice key channel down", "hud", "Alice key channel up"));
            assertTrue(start.contains("[Alice] §aTransmitiendo por radio: §fPolicia §7/ §fUno"));
            // The HUD line shows group and channel display names, at 15 189 in that colour with a
            // shadow.
            assertTrue(start.contains("* hud: drawString \"Radio: Policia / Uno\" 15 189 #7EE8C4 shadow"));
            // Setting custom-model-data after the radio was given makes that radio stop matching,
            // so the next key press is refused until a new radio is given.
            Standin.configure(dir, Map.of("radio-item.custom-model-data", 7));
            String modelData = server.send("/grvoice reload", "Alice key channel down", "Alice key channel up",
                    "/radiovoice give radio Alice", "Alice key group down", "hud", "Alice key group up");
            assertTrue(modelData.contains("[Alice] §cNecesitas una radio para transmitir."));
            // In group mode the HUD shows only the group's display name.
            assertTrue(modelData.contains("* hud: drawString \"Radio Grupo: Policia\" 15 189 #7EE8C4 shadow"));
            // Renaming works the same way: the radio given under model data 7 keeps its old name
            // and is refused after reload.
            Standin.configure(dir, Map.of("radio-item.name", "&6Otra Radio"));
            // Clearing the inventory leaves only the compass radio given next.
            String name = server.send("/grvoice reload", "Alice key channel down", "Alice key channel up", "Alice clear");
            assertTrue(name.contains("[Alice] §cNecesitas una radio para transmitir."));
            Standin.configure(dir, Map.of("radio-item.material", "minecraft:compass"));
            String material = server.send("/grvoice reload", "/radiovoice give radio Alice", "Alice inventory", "Alice key channel down", "Bob /grvoice status");
            // The name set with & in config appears with § on the item.
            assertTrue(material.contains("* Alice slot 0: 1 minecraft:compass {display:{Name:'{\"text\":\"§6Otra Radio\"}'"));
            assertTrue(material.contains("[Alice] §aTransmitiendo por radio"));
            // Bob, an op, sees one active transmitter: Alice holds the key down while the earlier
            // presses were released.
            assertTrue(material.contains("[Bob] - Active transmitters: 1"));
        }
    }

    @Test
    void transmissionEndsOnLogoutDimensionChangeDeathAndServerStop() throws Exception {
        // Releasing then pressing again starts a fresh transmission after the event before it
        // ended the last one.
        String restart = "Alice key channel up\nAlice key channel down";
        // Transmissions start four times: first, after the nether move, after death, after
        // rejoining; Bob's status after the nether move, the death and the quit each expects zero
        // active.
        String out = Standin.run(dir, "--voicechat-bukkit", with(("/radiovoice give radio Alice\nAlice key channel down\n"
                + "Alice dimension minecraft:the_nether\nBob /grvoice status\n" + restart + "\nAlice die\nBob /grvoice status\n"
                + restart + "\nAlice inventory\nAlice quit\nBob /grvoice status\njoin Alice op\n/radiovoice give radio Alice\n" + restart).split("\n")));
        assertEquals(4, Standin.count(out, "[Alice] §aTransmitiendo por radio"));
        assertEquals(3, Standin.count(out, "[Bob] - Active transmitters: 0"));
        // While transmitting, the player carries a transmitting tag and a tag naming the mode.
        assertTrue(out.contains("* Alice tags: [genesisradiovoice:transmitting, genesisradiovoice:mode:channel]"));
        // On shutdown Alice is sent an inactive state packet before she leaves and before the
        // voice chat server stops, so the last transmission is closed by the stop.
        assertTrue(out.contains("* packet to Alice: RadioStatePacket[active=false, mode=CHANNEL, group=, channel=, message=]\n* Alice left the game\n"
                + "* Voice chat server stopped"));
    }
}
