// Stand-in for Minecraft's ServerPlayer: a player on the server, with an operator level (0 or 4).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import standin.Console;

public class ServerPlayer extends Player {
    private final int permissionLevel;

    public ServerPlayer(GameProfile profile, ServerLevel level, int permissionLevel) {
        super(profile, level);
        this.permissionLevel = permissionLevel;
    }

    /** sendSystemMessage. */
    public void m_213846_(Component message) {
        Console.out("[" + m_36316_().getName() + "] " + message.getString());
    }

    /** serverLevel. */
    public ServerLevel m_284548_() {
        return level;
    }

    /** hasPermissions. */
    public boolean m_20310_(int level) {
        return permissionLevel >= level;
    }
}
