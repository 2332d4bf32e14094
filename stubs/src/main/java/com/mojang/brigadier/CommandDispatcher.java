// Stand-in for Brigadier's CommandDispatcher: parses input against the tree (a node is visible only to
// sources that pass its requirement; literals are tried before arguments), runs the command reached,
// and lists completions.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null, null);

    /**
     * Replaces a root child of the same name; Brigadier's register merges the new node into the
     * existing one, keeping that node's other children.
     */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.children.removeIf(child -> child.name.equals(node.name));
        root.children.add(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = parse(root, input, 0, source, arguments);
        if (node == null) {
            // This text is the one Minecraft shows for a failed command; Brigadier's own
            // dispatcher throws its built-in unknown-command error instead.
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error\n" + input + "<--[HERE]");
        }
        return node.command.run(new CommandContext<>(source, arguments));
    }

    /** The completions for the last word of the input. */
    public List<String> suggest(String input, S source) {
        TreeSet<String> result = new TreeSet<>(Comparator.comparing((String text) -> text.toLowerCase()).thenComparing(text -> text));
        collect(root, input, 0, input.lastIndexOf(' ') + 1, source, new LinkedHashMap<>(), result);
        return new ArrayList<>(result);
    }

    private CommandNode<S> parse(CommandNode<S> node, String input, int start, S source, Map<String, Object> arguments) {
        // When a matching literal's branch fails, the argument children beside it are still tried
        // here; Brigadier looks only at the literal once the word names one.
        for (CommandNode<S> child : ordered(node)) {
            if (!child.canUse(source)) {
                continue;
            }
            Map<String, Object> parsed = new LinkedHashMap<>(arguments);
            int end = read(child, input, start, parsed);
            if (end < 0) {
                continue;
            }
            if (end == input.length() && child.command != null) {
                arguments.putAll(parsed);
                return child;
            }
            if (end < input.length() && input.charAt(end) == ' ') {
                CommandNode<S> found = parse(child, input, end + 1, source, parsed);
                if (found != null) {
                    arguments.putAll(parsed);
                    return found;
                }
            }
        }
        return null;
    }

    private void collect(CommandNode<S> node, String input, int start, int last, S source, Map<String, Object> arguments, TreeSet<String> result) {
        for (CommandNode<S> child : ordered(node)) {
            if (!child.canUse(source)) {
                continue;
            }
            if (start == last) {
                result.addAll(suggestions(child, input, start, source, arguments));
                continue;
            }
            Map<String, Object> parsed = new LinkedHashMap<>(arguments);
            int end = read(child, input, start, parsed);
            if (end >= 0 && end < input.length() && input.charAt(end) == ' ') {
                collect(child, input, end + 1, last, source, parsed, result);
            }
        }
    }

    private List<String> suggestions(CommandNode<S> child, String input, int start, S source, Map<String, Object> arguments) {
        SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
        try {
            if (child.type == null) {
                return child.name.startsWith(builder.getRemainingLowerCase()) ? List.of(child.name) : List.of();
            }
            CommandContext<S> context = new CommandContext<>(source, arguments);
            return (child.suggestions != null ? child.suggestions.getSuggestions(context, builder)
                    : child.type.listSuggestions(context, builder)).join().texts();
        } catch (CommandSyntaxException exception) {
            return List.of();
        }
    }

    /** Parses the child's token at start; the end of the token, or -1 when it does not fit. */
    private int read(CommandNode<S> child, String input, int start, Map<String, Object> arguments) {
        if (child.type == null) {
            int end = input.indexOf(' ', start);
            end = end < 0 ? input.length() : end;
            return input.substring(start, end).equals(child.name) ? end : -1;
        }
        StringReader reader = new StringReader(input, start);
        try {
            Object value = child.type.parse(reader);
            if (reader.getCursor() == start) {
                return -1;
            }
            arguments.put(child.name, value);
            return reader.getCursor();
        } catch (CommandSyntaxException exception) {
            return -1;
        }
    }

    private List<CommandNode<S>> ordered(CommandNode<S> node) {
        List<CommandNode<S>> ordered = new ArrayList<>(node.children);
        ordered.sort(Comparator.comparing(child -> child.type != null));
        return ordered;
    }
}
