// Stand-in for Mojang Brigadier's CommandNode: a literal or argument node with its requirement and command.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> argument;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> argument, Predicate<S> requirement, Command<S> command) {
        this.name = name;
        this.argument = argument;
        this.requirement = requirement;
        this.command = command;
    }

    public String getName() { return name; }
    /** Null for a literal node. */
    public ArgumentType<?> getArgument() { return argument; }
    public Command<S> getCommand() { return command; }
    public boolean canUse(S source) { return requirement.test(source); }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }
    public CommandNode<S> getChild(String childName) { return children.get(childName); }
    /**
     * A child whose name is already present replaces the old one; Brigadier instead keeps the old
     * node and merges the new one's command and children into it.
     */
    public void addChild(CommandNode<S> child) { children.put(child.name, child); }
}
