// Stand-in for Cobblemon's BattleType: singles, doubles or multi (how many actors per side, positions per actor).
package com.cobblemon.mod.common.battles;

public class BattleType {
    private final String name;
    private final int actorsPerSide;
    private final int slotsPerActor;

    public BattleType(String name, int actorsPerSide, int slotsPerActor) {
        this.name = name;
        this.actorsPerSide = actorsPerSide;
        this.slotsPerActor = slotsPerActor;
    }

    public String getName() { return name; }
    /** Positions on each side of the field. */
    public int getPokemonPerSide() { return actorsPerSide * slotsPerActor; }

    @Override public String toString() { return name; }
}
