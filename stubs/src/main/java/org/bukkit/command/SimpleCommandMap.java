// Stand-in for Bukkit's SimpleCommandMap: the knownCommands table by label, which dispatches and completes
// command lines. A label taken already is kept, as register() does.
package org.bukkit.command;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT);
        knownCommands.putIfAbsent(prefix + ":" + command.getName().toLowerCase(Locale.ROOT), command);
        boolean registered = knownCommands.putIfAbsent(command.getName().toLowerCase(Locale.ROOT), command) == null;
        for (String alias : command.getAliases()) {
            knownCommands.putIfAbsent(prefix + ":" + alias.toLowerCase(Locale.ROOT), command);
            knownCommands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        }
        return registered;
    }

    public Command getCommand(String label) {
        return knownCommands.get(label.toLowerCase(Locale.ROOT));
    }

    /** Runs the command line (without "/"); false when its label is unknown. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        // Keeps trailing empty arguments; Bukkit drops them.
        String[] words = commandLine.split(" ", -1);
        Command command = getCommand(words[0]);
        if (command == null) {
            return false;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /** The completions of the last argument of a command line; null when its label is unknown. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        // A bare label gives null; Bukkit completes labels instead.
        Command command = words.length < 2 ? null : getCommand(words[0]);
        return command == null ? null : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
