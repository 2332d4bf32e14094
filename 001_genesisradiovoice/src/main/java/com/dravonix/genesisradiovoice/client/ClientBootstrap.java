/*
 * Client-only setup that adds the per-tick key polling listener to the Forge event bus.
 */
package com.dravonix.genesisradiovoice.client;

import net.minecraftforge.common.MinecraftForge;

public final class ClientBootstrap {
    private ClientBootstrap() {
    }

    public static void registerClientHandlers() {
        MinecraftForge.EVENT_BUS.addListener(KeybindManager::onClientTick);
    }
}
