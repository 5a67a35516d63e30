// Stand-in for Mega Showdown's HeldItems (a Kotlin object, reached through INSTANCE): the Showdown held item scripts (item id to script) its data pack adds to the battle engine.
package com.github.yajatkaul.mega_showdown.neoforge.datapack.showdown;

import java.util.Map;

public final class HeldItems {
    public static final HeldItems INSTANCE = new HeldItems();

    private volatile Map<String, String> scripts = Map.of();

    private HeldItems() {}

    public Map<String, String> getHeldItemsScripts() { return scripts; }

    public void setHeldItemsScripts(Map<String, String> value) { scripts = Map.copyOf(value); }
}
