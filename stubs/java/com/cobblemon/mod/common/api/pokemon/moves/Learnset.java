// Stand-in for Cobblemon's Learnset: the moves a species or form learns by level, TM, egg or tutor,
// parsed from the stand-in data's "LEVEL:move" / "tm:move" / "egg:move" / "tutor:move" entries.
package com.cobblemon.mod.common.api.pokemon.moves;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;

public class Learnset {
    private final Map<Integer, List<MoveTemplate>> levelUpMoves = new TreeMap<>();
    private final List<MoveTemplate> tmMoves = new ArrayList<>();
    private final List<MoveTemplate> eggMoves = new ArrayList<>();
    private final List<MoveTemplate> tutorMoves = new ArrayList<>();

    public static Learnset parse(Iterable<String> entries) {
        Learnset learnset = new Learnset();
        for (String entry : entries) {
            int colon = entry.indexOf(':');
            String kind = entry.substring(0, colon);
            MoveTemplate move = Moves.getByName(entry.substring(colon + 1));
            if (move == null) throw new IllegalArgumentException("Unknown move in learnset entry " + entry);
            switch (kind) {
                case "tm" -> learnset.tmMoves.add(move);
                case "egg" -> learnset.eggMoves.add(move);
                case "tutor" -> learnset.tutorMoves.add(move);
                default -> learnset.levelUpMoves.computeIfAbsent(Integer.parseInt(kind), level -> new ArrayList<>()).add(move);
            }
        }
        return learnset;
    }

    public Map<Integer, List<MoveTemplate>> getLevelUpMoves() { return levelUpMoves; }

    /** Level-up moves learnt at or below this level, in level order. */
    public List<MoveTemplate> getLevelUpMovesUpTo(int level) {
        Set<MoveTemplate> moves = new LinkedHashSet<>();
        levelUpMoves.forEach((learnLevel, atLevel) -> { if (learnLevel <= level) moves.addAll(atLevel); });
        return new ArrayList<>(moves);
    }

    /** Every move this learnset allows, in any way, without duplicates. */
    public Set<MoveTemplate> getAllLegalMoves() {
        Set<MoveTemplate> moves = new LinkedHashSet<>();
        levelUpMoves.values().forEach(moves::addAll);
        moves.addAll(tmMoves);
        moves.addAll(eggMoves);
        moves.addAll(tutorMoves);
        return moves;
    }
}
