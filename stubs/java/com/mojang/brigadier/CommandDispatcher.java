// Stand-in for Mojang Brigadier's CommandDispatcher: parses a command line through the node tree (literals
// before arguments, requirements checked) and runs the last node's command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null, null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() { return root; }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = walk(input, source, arguments, false);
        if (node == root || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command");
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    /** Suggestions for the last word of a partly typed line. */
    public Suggestions suggest(String input, S source) throws CommandSyntaxException {
        int lastSpace = input.lastIndexOf(' ');
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> parent = lastSpace < 0 ? root : walk(input.substring(0, lastSpace), source, arguments, true);
        String remaining = input.substring(lastSpace + 1);
        SuggestionsBuilder builder = new SuggestionsBuilder(remaining);
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(source)) continue;
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.getLiteral().startsWith(remaining)) builder.suggest(literal.getLiteral());
            } else if (child.getCustomSuggestions() != null) {
                for (String s : child.getCustomSuggestions().getSuggestions(new CommandContext<>(source, input, arguments),
                        new SuggestionsBuilder(remaining)).join().getList()) builder.suggest(s);
            }
        }
        return builder.build();
    }

    private CommandNode<S> walk(String input, S source, Map<String, Object> arguments, boolean partial)
            throws CommandSyntaxException {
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
