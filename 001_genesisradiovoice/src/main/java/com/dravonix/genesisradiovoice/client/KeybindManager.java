/*
 * Registers two in-game push-to-talk keys and the radio HUD on the mod bus; on each client tick it
 * turns key state into start and stop packets. Only changes are sent: activeMode remembers the
 * last started mode, so holding a key sends one start and releasing it sends one stop. Switching
 * keys sends a stop for the old mode before a start for the new one.
 */
package com.dravonix.genesisradiovoice.client;

import com.dravonix.genesisradiovoice.api.RadioTransmissionMode;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "genesisradiovoice", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class KeybindManager {
    private static final String CATEGORY = "key.categories.genesisradio";

    private static KeyMapping talkChannel;
    private static KeyMapping talkGroup;
    /**
     * Null means no transmission is requested; it is updated only after the packets for a change
     * have been sent.
     */
    private static RadioTransmissionMode activeMode;

    private KeybindManager() {
    }

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        talkChannel = new KeyMapping(
                "key.genesisradiovoice.talk_channel",
                KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM,
                86, // V
                CATEGORY
        );

        talkGroup = new KeyMapping(
                "key.genesisradiovoice.talk_group",
                KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM,
                66, // B
                CATEGORY
        );

        event.register(talkChannel);
        event.register(talkGroup);
    }

    @SubscribeEvent
    public static void registerOverlay(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("radio_hud", RadioHudOverlay::render);
    }

    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The mappings stay null until registerKeys has run, so earlier ticks are skipped.
        if (event.phase != TickEvent.Phase.END || talkChannel == null || talkGroup == null) {
            return;
        }

        // Group key takes priority when both are held
        RadioTransmissionMode desired = null;
        if (talkGroup.m_90857_()) {
            desired = RadioTransmissionMode.GROUP;
        } else if (talkChannel.m_90857_()) {
            desired = RadioTransmissionMode.CHANNEL;
        }

        // An unchanged state sends nothing, so holding a key does not produce a packet on every
        // tick.
        if (desired == activeMode) {
            return;
        }

        // Example: holding V and then pressing B moves CHANNEL to GROUP, sending stop(CHANNEL) and
        // then start(GROUP); releasing both keys sends stop(GROUP) and sets the mode to null.
        if (activeMode != null) {
            ClientPacketSender.stop(activeMode);
        }

        if (desired != null) {
            ClientPacketSender.start(desired);
        }

        activeMode = desired;
    }
}
