// Stand-in for Mega Showdown's TypeCharts (a Kotlin object, reached through INSTANCE): the Showdown type chart entries (type to script) its data pack adds to the battle engine.
package com.github.yajatkaul.mega_showdown.neoforge.datapack.showdown;

import java.util.Map;

public final class TypeCharts {
    public static final TypeCharts INSTANCE = new TypeCharts();

    private volatile Map<String, String> scripts = Map.of();

    private TypeCharts() {}

    public Map<String, String> getTypeChartScripts() { return scripts; }

    public void setTypeChartScripts(Map<String, String> value) { scripts = Map.copyOf(value); }
}
