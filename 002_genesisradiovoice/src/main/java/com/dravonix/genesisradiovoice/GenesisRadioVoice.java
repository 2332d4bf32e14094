/*
 * Forge mod entry point that builds the config, the integration hooks and the radio managers once
 * in dependency order, then connects them to Forge events. The config is loaded before any hook or
 * manager is built. The two hooks feed the group and permission managers, and those together with
 * the transmission manager feed the voice manager, which the command wraps. Player logout,
 * dimension change and death each end that player's transmission, and server stop ends all of
 * them. After the server starts, integrations are reloaded and the Bukkit bridge is bootstrapped
 * on the server thread, and reloadAll repeats those same steps after reloading the config.
 */
package com.dravonix.genesisradiovoice;

import com.dravonix.genesisradiovoice.bukkit.BukkitIntegrationBootstrap;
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

import java.util.logging.Logger;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;

@Mod("genesisradiovoice")
public final class GenesisRadioVoice {
    public static final String MOD_ID = "genesisradiovoice";
    public static final Logger LOGGER = Logger.getLogger(MOD_ID);

    /**
     * Static handle set by the constructor so the reflective Bukkit code can reach the config; it
     * stays null until Forge constructs the mod.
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
        this.config = new ConfigManager();
        // Must run before the hooks and managers below are built, since each of them takes this
        // config.
        this.config.load();
        this.genesisHook = new GenesisRadioSystemHook(config);
        this.luckPermsHook = new LuckPermsHook(config);
        this.groupManager = new RadioGroupManager(config, genesisHook);
        this.permissionManager = new RadioPermissionManager(config, luckPermsHook);
        this.transmissionManager = new RadioTransmissionManager(config);
        // Built last because it needs every hook and manager above.
        this.voiceManager = new RadioVoiceManager(config, genesisHook, groupManager, permissionManager, transmissionManager);
        this.command = new GenesisRadioVoiceCommand(voiceManager, config);

        // First pass at construction time; onServerStarted runs the same reload again once the
        // server exists.
        reloadIntegrations();
        NetworkManager.register();

        MinecraftForge.EVENT_BUS.addListener(this::registerCommands);
        MinecraftForge.EVENT_BUS.addListener(this::onPlayerLogout);
        MinecraftForge.EVENT_BUS.addListener(this::onPlayerChangedDimension);
        MinecraftForge.EVENT_BUS.addListener(this::onLivingDeath);
        MinecraftForge.EVENT_BUS.addListener(this::onServerStarted);
        MinecraftForge.EVENT_BUS.addListener(this::onServerStopping);

        // DistExecutor runs the client handler registration only on the client side, so
        // client-only classes are not loaded on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ClientBootstrap::registerClientHandlers);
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

    public void reloadAll() {
        config.load();
        reloadIntegrations();
        BukkitIntegrationBootstrap.bootstrap();
    }

    /**
     * The group manager is reloaded after the Genesis hook it was built with.
     */
    private void reloadIntegrations() {
        luckPermsHook.reload();
        genesisHook.reload();
        groupManager.reload();
    }

    private void registerCommands(RegisterCommandsEvent event) {
        command.register(event);
    }

    private void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Each forced stop (logout, dimension change, death) passes true.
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

    private void onServerStarted(ServerStartedEvent event) {
        // Queued onto the server thread rather than run directly inside the event handler.
        event.getServer().execute(() -> {
            reloadIntegrations();
            BukkitIntegrationBootstrap.bootstrap();
            LOGGER.info("Modo integracion: voicechat-bukkit seguro.");
            LOGGER.info("GenesisRadioVoice listo: sin dependencia Forge voicechat.");
        });
    }

    private void onServerStopping(ServerStoppingEvent event) {
        // Ends every active transmission.
        voiceManager.stopAll();
    }
}
