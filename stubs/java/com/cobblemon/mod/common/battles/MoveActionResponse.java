// Stand-in for Cobblemon's MoveActionResponse: use a move (by id or name), optionally at a position and with a gimmick.
package com.cobblemon.mod.common.battles;

import java.util.List;

public class MoveActionResponse extends ShowdownActionResponse {
    private String moveName;
    private String targetPnx;
    private String gimmickID;

    public MoveActionResponse(String moveName, String targetPnx, String gimmickID) {
        super(ShowdownActionResponseType.MOVE);
        this.moveName = moveName;
        this.targetPnx = targetPnx;
        this.gimmickID = gimmickID;
    }

    public String getMoveName() { return moveName; }
    public void setMoveName(String moveName) { this.moveName = moveName; }
    public String getTargetPnx() { return targetPnx; }
    public void setTargetPnx(String targetPnx) { this.targetPnx = targetPnx; }
    public String getGimmickID() { return gimmickID; }
    public void setGimmickID(String gimmickID) { this.gimmickID = gimmickID; }

    /**
     * Valid when not forced to switch, the move is in the moveset and usable (or every move is out of PP and it
     * is Struggle), any gimmick is on offer, and the target is one the move may name. Moves that name one position
     * need a target once more than two Pokemon are on the field; spread, side, field and self moves ignore it.
     */
    @Override public boolean isValid(ActiveBattlePokemon activeBattlePokemon, ShowdownMoveset moveset, boolean forceSwitch) {
        if (forceSwitch || moveset == null || activeBattlePokemon == null || !activeBattlePokemon.isAlive()) return false;
        InBattleMove move = moveset.find(moveName);
        if (move == null) {
            return "struggle".equals(ShowdownMoveset.normalize(moveName))
                    && moveset.getMoves().stream().noneMatch(InBattleMove::canBeUsed);
        }
        if (!move.canBeUsed()) return false;
        if (gimmickID != null && moveset.getGimmicks().stream().noneMatch(gimmick -> gimmick.getId().equalsIgnoreCase(gimmickID))) {
            return false;
        }
        if (move.getTarget() == null || !move.getTarget().isChoosable()) return true;
        List<Targetable> targets = move.getTargets(activeBattlePokemon);
        if (targets.isEmpty()) return true;
        if (targetPnx == null) return activeBattlePokemon.getBattle().getActivePokemon().size() <= 2;
        return targets.stream().anyMatch(target -> target.getPNX().equalsIgnoreCase(targetPnx));
    }

    /** "move N [LOC] [GIMMICK]": N counts from 1 in the moveset, LOC is positive for foes and negative for allies. */
    @Override public String toShowdownString(ActiveBattlePokemon activeBattlePokemon, ShowdownMoveset moveset) {
        StringBuilder choice = new StringBuilder("move ");
        InBattleMove move = moveset == null ? null : moveset.find(moveName);
        choice.append(move == null ? ShowdownMoveset.normalize(moveName) : String.valueOf(moveset.getMoves().indexOf(move) + 1));
        if (targetPnx != null) {
            ActiveBattlePokemon target = activeBattlePokemon.getBattle().getActivePokemonByPnx(targetPnx);
            if (target != null) {
                int location = target.getSidePosition() + 1;
                choice.append(' ').append(target.getSide() == activeBattlePokemon.getSide() ? -location : location);
            }
        }
        if (gimmickID != null) choice.append(' ').append(gimmickID);
        return choice.toString();
    }

    @Override public String toString() {
        return "move " + moveName + (targetPnx == null ? "" : " > " + targetPnx) + (gimmickID == null ? "" : " +" + gimmickID);
    }
}
