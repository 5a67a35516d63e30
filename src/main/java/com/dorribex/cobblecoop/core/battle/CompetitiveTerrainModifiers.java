/*
 * Turns the active terrain flags into one damage multiplier for a move. It starts at 1 and
 * multiplies in each boost or cut that applies. Move and type ids are passed through
 * DoublesMoveRoles.normalize before they are matched against the lowercase literals.
 */
package com.dorribex.cobblecoop.core.battle;

import java.util.Set;

final class CompetitiveTerrainModifiers {

    private static final Set<String> GRASSY_REDUCED = Set.of("earthquake", "bulldoze", "magnitude");

    private CompetitiveTerrainModifiers() {
    }

    static double damage(String moveId, String typeId, int priority, boolean attackerGrounded,
                         boolean defenderGrounded, boolean electric, boolean grassy, boolean psychic, boolean misty) {
        String move = DoublesMoveRoles.normalize(moveId);
        String type = DoublesMoveRoles.normalize(typeId);
        double modifier = 1;
        if (attackerGrounded && (("electric".equals(type) && electric)
                || ("grass".equals(type) && grassy)
                || ("psychic".equals(type) && psychic))) {
            // A single type can match only one of the three checks, so this boost applies at most
            // once, giving 1.3 however many terrain flags are set.
            modifier *= 1.3;
        }
        if (defenderGrounded && "dragon".equals(type) && misty) {
            modifier *= 0.5;
        }
        // This is keyed by move id rather than type, so only the three listed moves are halved.
        // For example, earthquake into a grounded target on grassy terrain gives 0.5.
        if (defenderGrounded && grassy && GRASSY_REDUCED.contains(move)) {
            modifier *= 0.5;
        }
        // Psychic terrain blocks priority moves against grounded targets.
        if (defenderGrounded && psychic && priority > 0) {
            // This is an assignment, not a multiplication, so it overrides every earlier boost or
            // cut.
            modifier = 0;
        }
        return modifier;
    }
}
