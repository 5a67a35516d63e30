// Stand-in for Cobblemon's MoveTemplate: the fixed data of one move (type, category, power, accuracy, PP,
// priority, target), loaded by Moves from the stand-in data file.
package com.cobblemon.mod.common.api.moves;

import com.cobblemon.mod.common.api.moves.categories.DamageCategory;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.MoveTarget;
import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class MoveTemplate {
    private final String name;
    private final String englishName;
    private final int num;
    private final ElementalType elementalType;
    private final DamageCategory damageCategory;
    private final double power;
    private final MoveTarget target;
    private final double accuracy;
    private final int pp;
    private final int priority;

    public MoveTemplate(String name, String englishName, int num, ElementalType elementalType,
                        DamageCategory damageCategory, double power, MoveTarget target, double accuracy,
                        int pp, int priority) {
        this.name = name;
        this.englishName = englishName;
        this.num = num;
        this.elementalType = elementalType;
        this.damageCategory = damageCategory;
        this.power = power;
        this.target = target;
        this.accuracy = accuracy;
        this.pp = pp;
        this.priority = priority;
    }

    /** Showdown id, e.g. "thunderbolt". */
    public String getName() { return name; }
    public MutableComponent getDisplayName() {
        return Component.translatableWithFallback("cobblemon.move." + name, englishName);
    }
    public int getNum() { return num; }
    public ElementalType getElementalType() { return elementalType; }
    /** The type the move has when this Pokemon uses it (no type-changing moves in the stand-in data). */
    public ElementalType getEffectiveElementalType(Pokemon pokemon) { return elementalType; }
    public DamageCategory getDamageCategory() { return damageCategory; }
    public double getPower() { return power; }
    public MoveTarget getTarget() { return target; }
    /** Percent chance to hit; -1 when the move never misses. */
    public double getAccuracy() { return accuracy; }
    public int getPp() { return pp; }
    public int getPriority() { return priority; }

    /** A new move with full PP. */
    public Move create() { return create(0); }

    public Move create(int raisedPpStages) {
        Move move = new Move(this, 0, raisedPpStages);
        move.setCurrentPp(move.getMaxPp());
        return move;
    }

    @Override public String toString() { return name; }
}
