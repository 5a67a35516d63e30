// Stand-in for Mega Showdown's Moves (a Kotlin object, reached through INSTANCE): the Showdown move scripts (move id to script) its data pack adds to the battle engine.
package com.github.yajatkaul.mega_showdown.neoforge.datapack.showdown;

import java.util.Map;

public final class Moves {
    public static final Moves INSTANCE = new Moves();

    private volatile Map<String, String> scripts = Map.of();

    private Moves() {}

    public Map<String, String> getMoveScripts() { return scripts; }

    public void setMoveScripts(Map<String, String> value) { scripts = Map.copyOf(value); }
}
