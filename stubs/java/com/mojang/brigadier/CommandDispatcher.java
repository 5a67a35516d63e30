// Stand-in for Mojang Brigadier's CommandDispatcher: parses a command line through the node tree (literals
// before arguments, requirements checked) and runs the last node's command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = walk(input, source, arguments);
        if (node == root || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command");
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private CommandNode<S> walk(String input, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace");
                reader.skip();
            }
            int start = reader.getCursor();
            String word = reader.readUnquotedString();
            CommandNode<S> next = null;
            CommandNode<S> literal = node.getChild(word);
            if (literal instanceof LiteralCommandNode<S> && literal.canUse(source)) {
                next = literal;
            } else {
                // Only the first usable argument child is tried, and if its parse throws, the
                // whole command fails; Brigadier instead tries every relevant child and keeps the
                // best parse.
                for (CommandNode<S> child : node.getChildren()) {
                    if (child.getArgument() == null || !child.canUse(source)) continue;
                    reader.setCursor(start);
                    arguments.put(child.getName(), child.getArgument().parse(reader));
                    next = child;
                    break;
                }
            }
            if (next == null) throw new CommandSyntaxException("Unknown or incomplete command: " + word);
            node = next;
        }
        return node;
    }

    /** The root literals this source may use, as sent to a client in the command tree. */
    public List<String> usableRoots(S source) {
        List<String> usable = new ArrayList<>();
        collect(root, source, "", usable);
        return usable;
    }

    private void collect(CommandNode<S> node, S source, String prefix, List<String> out) {
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            String path = prefix + (child.getArgument() == null ? child.getName() : "<" + child.getName() + ">");
            if (child.getCommand() != null) out.add(path);
            collect(child, source, path + " ", out);
        }
    }
}
