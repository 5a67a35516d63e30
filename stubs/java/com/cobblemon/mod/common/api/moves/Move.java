// Stand-in for Cobblemon's Move: a move a Pokemon knows, with its current and maximum PP.
package com.cobblemon.mod.common.api.moves;

import com.cobblemon.mod.common.api.moves.categories.DamageCategory;
import com.cobblemon.mod.common.api.types.ElementalType;

import net.minecraft.network.chat.MutableComponent;

public class Move {
    private final MoveTemplate template;
    private int currentPp;
    private final int raisedPpStages;

    public Move(MoveTemplate template, int currentPp, int raisedPpStages) {
        this.template = template;
        this.raisedPpStages = raisedPpStages;
        this.currentPp = currentPp;
    }

    public MoveTemplate getTemplate() { return template; }
    public String getName() { return template.getName(); }
    public MutableComponent getDisplayName() { return template.getDisplayName(); }
    public ElementalType getType() { return template.getElementalType(); }
    public DamageCategory getDamageCategory() { return template.getDamageCategory(); }
    public double getPower() { return template.getPower(); }
    public double getAccuracy() { return template.getAccuracy(); }

    public int getCurrentPp() { return currentPp; }
    public void setCurrentPp(int value) { currentPp = Math.max(0, Math.min(getMaxPp(), value)); }
    /** Base PP plus a fifth per PP Up stage. */
    public int getMaxPp() { return template.getPp() + template.getPp() * raisedPpStages / 5; }

    public Move copy() { return new Move(template, currentPp, raisedPpStages); }

    @Override public String toString() { return template.getName() + " " + currentPp + "/" + getMaxPp(); }
}
