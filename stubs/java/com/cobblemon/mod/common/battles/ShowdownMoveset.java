// Stand-in for Cobblemon's ShowdownMoveset: what an active Pokemon may do this turn (its moves, the gimmicks
// on offer, trapping).
package com.cobblemon.mod.common.battles;

import java.util.List;

public class ShowdownMoveset {
    private final List<InBattleMove> moves;
    private final List<Gimmick> gimmicks;
    private final boolean trapped;
    private final String canTerastallize;
    private final List<InBattleGimmickMove> canZMove;
    private final List<InBattleGimmickMove> maxMoves;

    public ShowdownMoveset(List<InBattleMove> moves, List<Gimmick> gimmicks, boolean trapped, String canTerastallize,
                           List<InBattleGimmickMove> canZMove, List<InBattleGimmickMove> maxMoves) {
        this.moves = List.copyOf(moves);
        this.gimmicks = List.copyOf(gimmicks);
        this.trapped = trapped;
        this.canTerastallize = canTerastallize;
        this.canZMove = canZMove;
        this.maxMoves = maxMoves;
    }

    public List<InBattleMove> getMoves() { return moves; }
    public List<Gimmick> getGimmicks() { return gimmicks; }
    public boolean getTrapped() { return trapped; }
    /** The Tera type on offer, or null. */
    public String getCanTerastallize() { return canTerastallize; }
    /** The Z-move each slot would become, or null. */
    public List<InBattleGimmickMove> getCanZMove() { return canZMove; }
    /** The Max move each slot would become, or null. */
    public List<InBattleGimmickMove> getMaxMoves() { return maxMoves; }

    /** The move with this id or name (spaces, dashes and case ignored), or null. */
    public InBattleMove find(String name) {
        String wanted = normalize(name);
        for (InBattleMove move : moves) {
            if (normalize(move.getId()).equals(wanted) || normalize(move.getMove()).equals(wanted)) return move;
        }
        return null;
    }

    static String normalize(String name) {
        return name == null ? "" : name.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /** The in-battle gimmicks and the ids used for them in choices. */
    public enum Gimmick {
        MEGA_EVOLUTION("mega"),
        ULTRA_BURST("ultra"),
        Z_POWER("zmove"),
        DYNAMAX("dynamax"),
        TERASTALLIZATION("terastallize");

        private final String id;

        Gimmick(String id) { this.id = id; }

        public String getId() { return id; }

        public static Gimmick byId(String id) {
            for (Gimmick gimmick : values()) if (gimmick.id.equalsIgnoreCase(id)) return gimmick;
            return null;
        }
    }
}
