/*
 * Opens one Forge SimpleChannel for the mod and registers two packets on it: key presses sent from
 * client to server and radio state sent from server to client. register() must run before either
 * send helper, because both use the static channel field that it assigns.
 */
package com.dravonix.genesisradiovoice.network;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkManager {
    /**
     * Both accept predicates compare with this exact string, so a client and server whose values
     * differ are rejected.
     */
    private static final String PROTOCOL = "1";
    /**
     * The discriminator for the next registered message. Each registration takes the current value
     * and then increments it, so both sides must register the packets in the same order.
     */
    private static int id;
    public static SimpleChannel channel;

    private NetworkManager() {
    }

    public static void register() {
        channel = NetworkRegistry.newSimpleChannel(
                ResourceLocation.m_135820_("genesisradiovoice:main"),
                () -> PROTOCOL,
                PROTOCOL::equals,
                PROTOCOL::equals
        );

        channel.registerMessage(
                id++,
                RadioKeyPacket.class,
                RadioKeyPacket::encode,
                RadioKeyPacket::decode,
                RadioKeyPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        channel.registerMessage(
                id++,
                RadioStatePacket.class,
                RadioStatePacket::encode,
                RadioStatePacket::decode,
                RadioStatePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
    }

    /**
     * Sends the packet through the channel that register() created.
     */
    public static void sendToServer(Object packet) {
        channel.sendToServer(packet);
    }

    public static void sendToPlayer(ServerPlayer player, Object packet) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
}
