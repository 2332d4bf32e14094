package com.dravonix.genesisradiovoice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 12: where RadioPermissionManager takes its answer from. */
class PermissionsTest {
    @TempDir
    Path dir;

    @Test
    void onAHybridServerBukkitAnswersBeforeTheOperatorLevel() throws Exception {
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
}
