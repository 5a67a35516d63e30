// Stand-in for Cobblemon's MoveSet: the (up to) four moves a Pokemon knows, in slot order.
package com.cobblemon.mod.common.api.moves;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MoveSet implements Iterable<Move> {
    public static final int MOVE_COUNT = 4;
    private final Move[] moves = new Move[MOVE_COUNT];

    /** The known moves in slot order, without empty slots. */
    public List<Move> getMoves() {
        List<Move> known = new ArrayList<>(MOVE_COUNT);
        for (Move move : moves) if (move != null) known.add(move);
        return known;
    }

    /** Puts the move in the first empty slot; does nothing when all four are taken. */
    public void add(Move move) {
        for (int slot = 0; slot < MOVE_COUNT; slot++) {
            if (moves[slot] == null) {
                moves[slot] = move;
                return;
            }
        }
    }

    public boolean hasSpace() { return getMoves().size() < MOVE_COUNT; }

    public void clear() { for (int slot = 0; slot < MOVE_COUNT; slot++) moves[slot] = null; }

    public void copyFrom(MoveSet other) {
        for (int slot = 0; slot < MOVE_COUNT; slot++) moves[slot] = other.moves[slot] == null ? null : other.moves[slot].copy();
    }

    @Override public Iterator<Move> iterator() { return getMoves().iterator(); }

    @Override public String toString() { return getMoves().toString(); }
}
