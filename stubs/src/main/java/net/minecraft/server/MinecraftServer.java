// Stand-in for Minecraft's MinecraftServer: its player list, levels, commands and the task queue of
// the server thread.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final Map<String, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();

    /** getPlayerList. */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** Queues a task for the server thread; runTasks runs it. */
    public synchronized void execute(Runnable task) {
        tasks.add(task);
    }

    public void runTasks() {
        Runnable task;
        while ((task = next()) != null) {
            task.run();
        }
    }

    private synchronized Runnable next() {
        return tasks.poll();
    }

    public ServerLevel level(String dimension) {
        // Any name makes a level here; Minecraft's getLevel returns null for unknown ones.
        return levels.computeIfAbsent(dimension, id -> new ServerLevel(this, id));
    }

    public CommandDispatcher<CommandSourceStack> getCommands() {
        return commands;
    }
}
