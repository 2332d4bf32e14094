// Stand-in for Minecraft's CommandSourceStack: who runs a command (the console, level 4, or a player)
// and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import standin.Console;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    private String name() {
        return player == null ? "Server" : player.m_36316_().getName();
    }

    private void send(Component message) {
        if (player == null) {
            Console.out("[console] " + message.getString());
        } else {
            player.m_213846_(message);
        }
    }

    /** sendSuccess; a broadcast also reaches the other operators. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        Component text = message.get();
        send(text);
        if (broadcastToAdmins) {
            for (ServerPlayer admin : server.m_6846_().m_11314_()) {
                // Recipients are chosen by m_20310_(2) alone, with no gamerule checks or console
                // log; Minecraft checks isOp and the sendCommandFeedback and logAdminCommands
                // rules.
                if (admin != player && admin.m_20310_(2)) {
                    admin.m_213846_(Component.m_237113_("[" + name() + ": " + text.getString() + "]"));
                }
            }
        }
    }

    /** sendFailure. */
    public void m_81352_(Component message) {
        // Sent unstyled here; Minecraft colours failures red.
        send(message);
    }

    /** hasPermission: the console has level 4. */
    public boolean m_6761_(int level) {
        return player == null ? level <= 4 : player.m_20310_(level);
    }

    /** getEntity. */
    public Entity m_81373_() {
        return player;
    }

    /** getPlayerOrException. */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    /** getServer. */
    public MinecraftServer m_81377_() {
        return server;
    }
}
