// Stand-in for Minecraft's ServerLevel: a dimension with its players, sounds and dropped items.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import standin.Console;

public class ServerLevel {
    private final MinecraftServer server;
    private final String dimension;
    /**
     * Only this stub keeps dropped stacks in a list; Minecraft keeps drops as item entities in the
     * level.
     */
    public final List<ItemStack> droppedItems = new ArrayList<>();

    public ServerLevel(MinecraftServer server, String dimension) {
        this.server = server;
        this.dimension = dimension;
    }

    /** playSound: heard by the players of this level within 16 blocks (more for a louder sound). */
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        double range = 16.0 * Math.max(1.0F, volume);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player != except && player.level == this && distanceSquared(player, pos) <= range * range) {
                Console.out("[" + player.m_36316_().getName() + "] sound minecraft:" + sound.name()
                        + " at " + pos + " (" + source.name().toLowerCase() + ", volume " + volume + ", pitch " + pitch + ")");
            }
        }
    }

    public void dropItem(Player player, ItemStack stack) {
        droppedItems.add(stack);
        Console.out("* " + player.m_36316_().getName() + " dropped " + stack + " at " + player.m_20183_() + " in " + dimension);
    }

    private static double distanceSquared(Player player, BlockPos pos) {
        double dx = player.x - (pos.x() + 0.5);
        double dy = player.y - (pos.y() + 0.5);
        double dz = player.z - (pos.z() + 0.5);
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public String toString() {
        return dimension;
    }
}
