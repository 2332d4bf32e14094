/*
 * Drives push-to-talk scenarios from a shared setup: three operators in police, Alice and Bob on
 * channel one, Carol on channel two, and only Alice holding a radio. The checks cover key and
 * state packets, chat messages, player tags, sounds, HUD draw calls, which players hear radio
 * audio under distance, world and listen rules, and transmissions that end without a key release.
 * The last test calls the API from another mod's side.
 */
package com.dravonix.genesisradiovoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 8 to 11 and 14 of the 001 part: push-to-talk, HUD, radio voice, automatic ends, the API. */
class RadioTest {
    /** Alice (op, this machine's client) on police/one with a radio; Bob on police/one; Carol on police/two. */
    private static final String[] SETUP = {"join Alice op", "join Bob op", "join Carol op",
        "/grvoice creategroup police Policia", "/grvoice createchannel police one Uno", "/grvoice createchannel police two Dos",
        "/grvoice setgroup Alice police", "/grvoice setgroup Bob police", "/grvoice setgroup Carol police",
        "/grvoice setchannel Carol two", "/grvoice give radio Alice"};

    @TempDir
    Path dir;

    /**
     * Each test's own lines run after SETUP, so they can rely on the names, group and channels it
     * creates.
     */
    private static String[] with(String... lines) {
        return Standin.after(SETUP, lines);
    }

    @Test
    void pushToTalkInBothModesSwitchingFromVToB() throws Exception {
        // Group is pressed while channel is still held; "tick 6" between the two presses lets the
        // second press pass the anti-spam interval.
        String out = Standin.run(dir, "--voicechat", with("Alice key channel down", "Alice inventory", "tick 6",
                "Alice key group down", "Alice inventory", "Alice key channel up", "Alice key group up", "Alice inventory"));
        assertTrue(out.contains("* packet to Alice: RadioStatePacket[active=true, mode=CHANNEL, group=Policia, channel=Uno, message=]\n"
                + "[Alice] §aTransmitiendo por radio: §fPolicia §7/ §fUno\n[Alice] sound minecraft:block.note_block.bit at 0 64 0"));
        assertTrue(out.contains("* Alice tags: [genesisradiovoice:transmitting, genesisradiovoice:mode:channel]"));
        // Pressing the group key while the channel key is held sends the channel release first, so
        // only one mode is active at a time.
        assertTrue(out.contains("RadioKeyPacket[mode=CHANNEL, pressed=false]\n* packet to the server from Alice: RadioKeyPacket[mode=GROUP, pressed=true]"));
        assertTrue(out.contains("[Alice] §aTransmitiendo al grupo: §fPolicia"));
        assertTrue(out.contains("* Alice tags: [genesisradiovoice:transmitting, genesisradiovoice:mode:group]"));
        assertEquals(2, Standin.count(out, "[Alice] §7Transmision finalizada."));
        assertTrue(out.contains("* Alice tags: []"));
    }

    @Test
    void eachDenialSaysWhy() throws Exception {
        // Without "--voicechat" the press is refused, and the state packet carries the reason with
        // empty group and channel.
        String missing = Standin.run(dir, "", with("Alice key channel down"));
        assertTrue(missing.contains("[Alice] §cSimple Voice Chat no esta disponible; la radio por voz esta deshabilitada."));
        assertTrue(missing.contains("RadioStatePacket[active=false, mode=CHANNEL, group=, channel=, message=simple-voice-missing]"));

        // Dan meets each denial in turn (no group, no channel, no radio), then one press succeeds
        // and the next is inside the anti-spam interval, giving five presses and one start; Bob,
        // not op, is refused.
        String out = Standin.run(dir, "--voicechat", "join Dan op", "/grvoice creategroup empty Vacio",
                "Dan key channel down", "Dan key channel up", "tick 6", "/grvoice setgroup Dan empty", "Dan key channel down",
                "Dan key channel up", "tick 6", "/grvoice createchannel empty one Uno", "/grvoice setchannel Dan one",
                "Dan key channel down", "Dan key channel up", "tick 6", "/grvoice give radio Dan", "Dan key channel down",
                "Dan key channel up", "Dan key channel down", "Dan key channel up", "Dan quit", "join Bob", "/grvoice setgroup Bob empty", "Bob key channel down");
        assertTrue(out.contains("[Dan] §cNo tienes un grupo de radio asignado."));
        assertTrue(out.contains("[Dan] §cNo tienes un canal de radio asignado."));
        assertTrue(out.contains("[Dan] §cNecesitas una radio para transmitir."));
        // The last press comes inside the anti-spam interval: it reaches the server and starts nothing.
        assertEquals(5, Standin.count(out, "* packet to the server from Dan: RadioKeyPacket[mode=CHANNEL, pressed=true]"));
        assertEquals(1, Standin.count(out, "[Dan] §aTransmitiendo por radio"));
        assertTrue(out.contains("[Bob] §cNo tienes permiso para usar la radio."));
    }

    @Test
    void hudShowsTheTransmissionInEachModeAndClearsOnRelease() throws Exception {
        // The HUD is compared by exact numbers: an outer fill from 9,183 to 141,204, an inner fill
        // inset by one pixel, and the text at 15,189.
        String out = Standin.run(dir, "--voicechat", with("Alice key channel down", "hud", "Alice key channel up",
                "tick 6", "Alice key group down", "hud", "Alice key group up", "hud"));
        assertTrue(out.contains("* hud: fill 9 183 141 204 #AA06121A\n* hud: fill 10 184 140 203 #CC0B2732\n"
                + "* hud: drawString \"Radio: Policia / Uno\" 15 189 #7EE8C4 shadow"));
        assertTrue(out.contains("* hud: drawString \"Radio Grupo: Policia\" 15 189 #7EE8C4 shadow"));
        // lastIndexOf finds the final "> hud" echo, so only the call after the group release must
        // draw nothing.
        assertTrue(out.substring(out.lastIndexOf("> hud")).startsWith("> hud\n* hud: nothing drawn\n"));
    }

    @Test
    void radioVoiceReachesTheChannelOrGroupUnderTheWorldDistanceAndListenRules() throws Exception {
        try (Standin server = new Standin(dir, "--voicechat")) {
            // Dave is in police but joins with "novoice" and hears nothing; Carol on channel two
            // hears Alice only nearby; Alice does not hear herself.
            String channel = server.send(with("join Dave novoice", "/grvoice setgroup Dave police", "Alice key channel down", "Alice speak"));
            assertTrue(channel.contains("[Bob] hears Alice on the radio"));
            assertFalse(channel.contains("[Carol] hears Alice on the radio"));
            assertFalse(channel.contains("[Dave] hears"));
            assertFalse(channel.contains("[Alice] hears"));
            assertTrue(channel.contains("[Carol] hears Alice nearby"));

            // Group mode reaches Carol in the nether; Bob moves to 60 64 80 for the distance check
            // that follows.
            String group = server.send("Alice key channel up", "tick 6", "Alice key group down", "Alice speak", "Bob move 60 64 80", "Carol dimension minecraft:the_nether");
            assertTrue(group.contains("[Carol] hears Alice on the radio"));
            // Alice is at 0 64 0, so Bob is at sqrt(60²+80²) = 100 blocks, beyond 99; cross-world
            // off cuts Carol, and cancelling local voice removes the nearby audio, so nobody hears
            // Alice.
            Standin.configure(dir, Map.of("voicechat.max-radio-distance", 99.0, "voicechat.allow-cross-world-radio", false,
                    "voicechat.cancel-local-voice-while-radio", true));
            String limited = server.send("/grvoice reload", "Alice speak");
            assertFalse(limited.contains("hears Alice"));
            // A limit of exactly 100 lets Bob hear again; Erin, with no listen node, stays silent
            // while Bob hears both speaks.
            Standin.configure(dir, Map.of("voicechat.max-radio-distance", 100.0, "permissions.require-listen-permission", true));
            String listening = server.send("/grvoice reload", "Alice speak", "join Erin", "/grvoice setgroup Erin police", "Alice speak", "/grvoice debug");
            assertEquals(2, Standin.count(listening, "[Bob] hears Alice on the radio"));
            assertFalse(listening.contains("[Erin] hears Alice on the radio"));
            assertTrue(listening.contains("[console] - Forwarded voice packets: 4"));
            assertTrue(listening.contains("[console] - Cancelled proximity packets: 3"));
        }
    }

    @Test
    void transmissionEndsByItself() throws Exception {
        // Waits past the anti-spam interval and presses again, starting a new transmission after
        // each automatic end.
        String restart = "tick 6\nAlice key channel down";
        // Transmissions end on a dimension change, death, voice chat stopping, loss of the radio
        // and quitting: five starts, no "finalizada" message, and zero active transmitters at each
        // of the four status calls.
        String out = Standin.run(dir, "--voicechat", with(("Alice key channel down\nAlice dimension minecraft:the_nether\nAlice inventory\n"
                + "Alice key channel up\n" + restart + "\nAlice die\n/grvoice status\nAlice key channel up\n" + restart
                + "\nvoicechat stop\n/grvoice status\nvoicechat start\nAlice key channel up\n" + restart
                + "\nAlice clear\ntick 20\n/grvoice status\nAlice key channel up\n/grvoice give radio Alice\n" + restart
                + "\nAlice quit\n/grvoice status").split("\n")));
        assertTrue(out.contains("* Alice is now in minecraft:the_nether\n* packet to Alice: RadioStatePacket[active=false, mode=CHANNEL, group=Policia, channel=Uno"));
        assertTrue(out.contains("* Alice tags: []"));
        assertEquals(5, Standin.count(out, "[Alice] §aTransmitiendo por radio"));
        assertEquals(0, Standin.count(out, "§7Transmision finalizada."));
        assertEquals(4, Standin.count(out, "[console] - Active transmitters: 0"));
        assertTrue(out.contains("[Alice] §cNecesitas una radio para transmitir."));

        // On server stop the transmission is gone before the players are logged out.
        String stopped = Standin.run(dir, "--voicechat", with("Alice key channel down"));
        // A second run that ends while Alice transmits: the inactive state packet must come right
        // before she leaves.
        assertTrue(stopped.contains("* packet to Alice: RadioStatePacket[active=false, mode=CHANNEL, group=, channel=, message=]\n* Alice left the game"));
    }

    @Test
    void apiAnswersAnotherModsCalls() throws Exception {
        // Bob has no radio but may transmit on his channel; the profile id is the offline-mode
        // UUID built from "OfflinePlayer:" plus the name.
        String out = Standin.run(dir, "--voicechat", with("api Bob", "api Alice"));
        assertTrue(out.contains("* api getProfile: Optional[RadioProfile[playerId=" + java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes())
                + ", group=police, channel=one, groupDisplayName=Policia, channelDisplayName=Uno, source=internal]]"));
        assertTrue(out.contains("* api hasRadio: false\n* api canTransmit CHANNEL: true"));
        // The channel lists only Alice and Bob, while the group also includes Carol on channel
        // two.
        assertTrue(out.contains("* api getPlayersInChannel police one: [Alice, Bob]\n* api getPlayersInGroup police: [Alice, Bob, Carol]"));
        assertTrue(out.contains("* api getGroup: Optional[police]\n* api getChannel: Optional[one]\n* api hasRadio: true"));
    }
}
