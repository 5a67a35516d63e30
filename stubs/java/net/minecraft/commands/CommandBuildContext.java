// Stand-in for Minecraft's CommandBuildContext (the registries commands may look up; none needed here).
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public interface CommandBuildContext extends HolderLookup.Provider {
    CommandBuildContext EMPTY = new CommandBuildContext() { };
}
