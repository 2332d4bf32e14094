/*
 * Optional Bukkit bridge that registers the voicechat hook and then, only when Bukkit classes are
 * on the classpath, loads and registers the give command by reflection. Failures other than a
 * missing Bukkit are logged as warnings instead of being thrown.
 */
package com.dravonix.genesisradiovoice.bukkit;

import com.dravonix.genesisradiovoice.GenesisRadioVoice;
import com.dravonix.genesisradiovoice.voice.VoicechatBukkitHook;

import java.util.logging.Level;

public final class BukkitIntegrationBootstrap {
    private BukkitIntegrationBootstrap() {
    }

    public static void bootstrap() {
        VoicechatBukkitHook.tryRegister();
        tryRegisterGiveCommand();
    }

    private static void tryRegisterGiveCommand() {
        try {
            // Probe only: if Bukkit is absent, this throws ClassNotFoundException and the method
            // ends silently.
            Class.forName("org.bukkit.Bukkit");
            // Loaded by name so this class never links to Bukkit types directly.
            Class<?> registrar = Class.forName("com.dravonix.genesisradiovoice.bukkit.BukkitRadioGiveCommand");
            registrar.getMethod("tryRegister").invoke(null);
        } catch (ClassNotFoundException ignored) {
            // Sin Bukkit disponible: no hay comando que registrar.
        } catch (Throwable error) {
            GenesisRadioVoice voice = GenesisRadioVoice.instance();
            // Debug may be enabled under any of three keys; with no mod instance, only the short
            // class-name warning is logged.
            boolean debug = voice != null && (voice.config().bool("debug", false)
                    || voice.config().bool("settings.debug", false)
                    || voice.config().bool("general.debug", false));
            if (debug) {
                GenesisRadioVoice.LOGGER.log(Level.WARNING, "No se pudo inicializar puente Bukkit", error);
            } else {
                GenesisRadioVoice.LOGGER.warning("No se pudo inicializar puente Bukkit: " + error.getClass().getSimpleName());
            }
        }
    }
}
