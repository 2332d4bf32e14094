/*
 * Checks that a player's group, channel, radio and radio giving come from GenesisRadioSystems when
 * it is present, through its API, through reflection on a version without the API, and through
 * reflection when the config turns the API off. The suffix in the info output names the source of
 * each profile. The last test also turns the integration off and expects the profile to fall back
 * to the YAML data.
 */
package com.dravonix.genesisradiovoice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 13: group, channel, radio, right to transmit and radio giving from GenesisRadioSystems. */
class GenesisRadioSystemsTest {
    @TempDir
    Path dir;

    @Test
    void profileRadioAndGivingComeFromItsApi() throws Exception {
        // hasRadio is expected to be false before the give and true after it, and the item given
        // is the walkie paper rather than the compass.
        String out = Standin.run(dir, "--voicechat --genesis-radio-systems=api", "join Alice op", "join Bob op",
                "/grvoice status", "/grvoice creategroup police Policia", "/grvoice setgroup Alice police", "grs Alice channel police:7",
                "/grvoice info Alice", "api Alice", "/grvoice give radio Alice", "Alice inventory", "api Alice", "Alice key channel down");
        assertTrue(out.contains("[console] - GenesisRadioSystems: detected"));
        assertTrue(out.contains("[console] Alice: police/7 (GenesisRadioSystems.api)"));
        assertTrue(out.contains("* api hasRadio: false"));
        assertTrue(out.contains("* Alice slot 0: 1 minecraft:paper {display:{Name:'{\"text\":\"Walkie police\"}'},PublicBukkitValues:"
                + "{\"genesisradiosystems:walkie-type\":'police',\"genesisradiosystems:walkie-channel\":'1',\"genesisradiosystems:walkie-powered\":1b}}"));
        assertTrue(out.contains("* api hasRadio: true"));
        assertTrue(out.contains("[Alice] §aTransmitiendo por radio: §fPolicia §7/ §f7"));
    }

    @Test
    void aVersionWithoutItsApiIsStillReachedByReflection() throws Exception {
        // Without the API, the walkie data set by "grs" must still be read, and after "clear" the
        // give must produce the same walkie item.
        String out = Standin.run(dir, "--voicechat --genesis-radio-systems=without-api", "join Alice op",
                "grs Alice walkie ems 3", "/grvoice info Alice", "Alice clear", "/grvoice give radio Alice", "Alice inventory");
        assertTrue(out.contains("[console] Alice: ems/3 (GenesisRadioSystems.walkie)"));
        assertTrue(out.contains("* Alice slot 0: 1 minecraft:paper {display:{Name:'{\"text\":\"Walkie police\"}'}"));
    }

    @Test
    void byReflectionActiveChannelThenPoweredWalkieAndItsRefusalDenies() throws Exception {
        // Written before the Standin opens, so its first load already sees the API turned off and
        // no radio required to transmit.
        Standin.configure(dir, Map.of("integration.genesis-radio-system.use-api-if-available", false, "radio-item.required-to-transmit", false));
        try (Standin server = new Standin(dir, "--voicechat", "--genesis-radio-systems")) {
            String out = server.send("join Alice op", "join Bob op", "/grvoice creategroup police Policia", "/grvoice setgroup Alice police", "grs Alice channel police:7",
                    "grs Bob walkie ems 3", "/grvoice info Alice", "/grvoice info Bob", "Alice key channel down");
            assertTrue(out.contains("[console] Alice: police/7 (GenesisRadioSystems.activeUsers)"));
            assertTrue(out.contains("[console] Bob: ems/3 (GenesisRadioSystems.walkie)"));
            // A no-permission denial is expected even though no radio item is required.
            assertTrue(out.contains("[Alice] §cNo tienes permiso para usar la radio."));

            // Disabling the integration and reloading in the same run gives police with an empty
            // channel, since channel 7 was set only through GenesisRadioSystems.
            Standin.configure(dir, Map.of("integration.genesis-radio-system.enabled", false));
            String yaml = server.send("/grvoice reload", "/grvoice status", "/grvoice info Alice");
            assertTrue(yaml.contains("[console] - GenesisRadioSystems: fallback YAML"));
            assertTrue(yaml.contains("[console] Alice: police/ (internal)"));
        }
    }
}
