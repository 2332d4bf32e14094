package com.dravonix.genesisradiovoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 18: the 002 part's own Forge commands. */
class HybridCommandsTest {
    @TempDir
    Path dir;

    @Test
    void ownStatusDebugAndReloadWithTheSharedGroupCommands() throws Exception {
        String out = Standin.run(dir, "--voicechat-bukkit", "join Alice op", "join Bob",
                "/grvoice status", "/grvoice debug", "/grvoice reload", "/grvoice creategroup police Policia",
                "/grvoice createchannel police one Uno", "Alice /grvoice setgroup Bob police", "/grvoice setchannel Bob one",
                "/grvoice info Bob", "/grvoice status", "/grvoice setgroup Bob ghosts", "Bob /grvoice status");
        assertTrue(out.contains("[console] - Server bridge: required in /plugins"));
        assertTrue(out.contains("[console] - GenesisRadioSystems profile source: fallback/missing"));
        assertTrue(out.contains("[console] GenesisRadioVoice debug: active=0, packets=0, proximityCancelled=0"));
        assertTrue(out.contains("[console] §aGenesisRadioVoice recargado."));
        // Reload must not repeat the startup detection line, so across the whole log it appears
        // exactly once.
        assertEquals(1, Standin.count(out, "voicechat-bukkit detectado correctamente"));
        assertTrue(out.contains("[console] Bob: police/one (internal)"));
        assertTrue(out.contains("[console] - GenesisRadioSystems profile source: loaded"));
        assertTrue(out.contains("[console] §cEse grupo no existe."));
        // Bob joined without op, so the /grvoice node fails its requirement for him and the
        // dispatcher answers as if the command did not exist, not with a permission message.
        assertTrue(out.contains("[Bob] Unknown or incomplete command, see below for error"));
    }
}
