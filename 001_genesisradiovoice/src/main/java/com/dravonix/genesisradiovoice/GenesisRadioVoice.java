/*
 * Forge mod entry point that builds the config, integration hooks and server managers in
 * dependency order, then wires them to Forge events and registers networking. On the client only,
 * it also registers the key handlers. A player logging out, changing dimension or dying ends that
 * player's transmission through the voice manager, and a per-player tick revalidates any active
 * transmission. Every hook and manager takes the config, so it is loaded before any of them is
 * built. Other code reaches these objects through the static instance set at construction.
 */
package com.dravonix.genesisradiovoice;

import com.dravonix.genesisradiovoice.client.ClientBootstrap;
import com.dravonix.genesisradiovoice.command.GenesisRadioVoiceCommand;
import com.dravonix.genesisradiovoice.config.ConfigManager;
import com.dravonix.genesisradiovoice.integration.GenesisRadioSystemHook;
import com.dravonix.genesisradiovoice.integration.LuckPermsHook;
import com.dravonix.genesisradiovoice.network.NetworkManager;
import com.dravonix.genesisradiovoice.server.RadioGroupManager;
import com.dravonix.genesisradiovoice.server.RadioPermissionManager;
import com.dravonix.genesisradiovoice.server.RadioTransmissionManager;
import com.dravonix.genesisradiovoice.server.RadioVoiceManager;
import com.dravonix.genesisradiovoice.voice.VoicechatBridgeStatus;

import java.util.logging.Logger;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod(GenesisRadioVoice.MOD_ID)
public final class GenesisRadioVoice {
    public static final String MOD_ID = "genesisradiovoice";
    public static final Logger LOGGER = Logger.getLogger(MOD_ID);

    /**
     * Static handle set as the constructor's first step; it is null until Forge constructs the
     * mod, and it always points at the most recently constructed instance.
     */
    private static GenesisRadioVoice instance;

    private final ConfigManager config;
    private final GenesisRadioSystemHook genesisHook;
    private final LuckPermsHook luckPermsHook;
    private final RadioGroupManager groupManager;
    private final RadioPermissionManager permissionManager;
    private final RadioTransmissionManager transmissionManager;
    private final RadioVoiceManager voiceManager;
    private final GenesisRadioVoiceCommand command;

    public GenesisRadioVoice() {
        instance = this;

        // Loaded before any hook or manager is created, because every one of them receives this
        // config in its constructor.
        config = new ConfigManager();
        config.load();

        genesisHook = new GenesisRadioSystemHook(config);
        luckPermsHook = new LuckPermsHook(config);
        groupManager = new RadioGroupManager(config, genesisHook);
        permissionManager = new RadioPermissionManager(config, luckPermsHook);
        transmissionManager = new RadioTransmissionManager(config);
        // Built last among the managers because it takes the hook and the group, permission and
        // transmission managers; the command then wraps it.
        voiceManager = new RadioVoiceManager(config, genesisHook, groupManager, permissionManager, transmissionManager);
        command = new GenesisRadioVoiceCommand(voiceManager, config);
        // Runs once at construction so groups and permissions are ready early; onServerStarted
        // runs it again on the server thread.
        reloadIntegrations();

        NetworkManager.register();

        MinecraftForge.EVENT_BUS.addListener(this::registerCommands);
        MinecraftForge.EVENT_BUS.addListener(this::onPlayerLogout);
        MinecraftForge.EVENT_BUS.addListener(this::onPlayerChangedDimension);
        MinecraftForge.EVENT_BUS.addListener(this::onLivingDeath);
        MinecraftForge.EVENT_BUS.addListener(this::onPlayerTick);
        MinecraftForge.EVENT_BUS.addListener(this::onServerStarted);
        MinecraftForge.EVENT_BUS.addListener(this::onServerStopping);

        // Runs only on the client distribution; the nested supplier means ClientBootstrap is
        // referenced only when that side is the client.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientBootstrap.registerClientHandlers());
    }

    public static GenesisRadioVoice instance() {
        return instance;
    }

    public ConfigManager config() {
        return config;
    }

    public RadioVoiceManager voiceManager() {
        return voiceManager;
    }

    /**
     * Reloads the file first so the hooks and group manager pick up the new values when they
     * reload.
     */
    public void reloadAll() {
        config.load();
        reloadIntegrations();
    }

    /**
     * The permission and system hooks reload before groupManager, which was constructed with
     * genesisHook.
     */
    private void reloadIntegrations() {
        luckPermsHook.reload();
        genesisHook.reload();
        groupManager.reload();
    }

    private void registerCommands(RegisterCommandsEvent event) {
        command.register(event);
    }

    /**
     * Each of these three handlers ignores entities that are not server players and ends the
     * player's transmission through the voice manager.
     */
    private void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            voiceManager.stopTransmission(player, true);
        }
    }

    private void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            voiceManager.stopTransmission(player, true);
        }
    }

    private void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            voiceManager.stopTransmission(player, true);
        }
    }

    private void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on server players is handled, so the check runs once per player per
        // tick and never on client-side player copies.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        // Re-check the active transmission once per second
        if (player.f_19797_ % 20 == 0) {
            // Counter values 20, 40 and 60 pass the modulo check while 41 does not, so validation
            // runs on one tick in twenty.
            voiceManager.validateActiveTransmission(player);
        }
    }

    private void onServerStarted(ServerStartedEvent event) {
        // Deferred with execute onto the server thread, so the reload and the logging run there
        // rather than inside the event callback.
        event.getServer().execute(() -> {
            reloadIntegrations();

            // A missing voice mod only logs a warning; the mod keeps running without radio voice.
            if (ModList.get().isLoaded("voicechat")) {
                LOGGER.info("Simple Voice Chat detectado por Forge. API activa=" + VoicechatBridgeStatus.isApiAvailable());
            } else {
                LOGGER.warning("Simple Voice Chat no esta cargado. GenesisRadioVoice seguira activo, pero la voz por radio quedara deshabilitada.");
            }

            // The fallback flag logged here is simply the inverse of the system hook's
            // availability.
            LOGGER.info("GenesisRadioSystems detectado=" + genesisHook.available() + ". Fallback YAML=" + !genesisHook.available());
        });
    }

    private void onServerStopping(ServerStoppingEvent event) {
        // Ends every transmission before the server shuts down.
        voiceManager.stopAll();
    }
}
