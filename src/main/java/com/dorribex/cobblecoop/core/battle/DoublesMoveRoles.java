/*
 * Gives battle logic one entry point for judging moves in doubles. Role classification and
 * per-move flags are delegated to MoveKnowledge and StatusMoveRules, and most lookups take a move
 * id string. typeAffinity adds a small bonus computed locally when a move fits the user's types.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.api.moves.MoveTemplate;

import java.util.Set;

/** Facade over {@link MoveKnowledge}. */
public final class DoublesMoveRoles {
    private DoublesMoveRoles() {}

    /** Semantic move role. */
    public enum Role {
        ATTACK, PROTECTION, REDIRECTION, ALLY_POWER, TEAM_GUARD, SPEED_CONTROL,
        ALLY_HEAL, DISRUPTION, FIELD_CONTROL, SETUP, OTHER_STATUS, OTHER
    }

    public static Role classify(MoveTemplate move) {
        return MoveKnowledge.classify(move);
    }

    /**
     * Every role except ATTACK and OTHER counts as support, including OTHER_STATUS.
     */
    public static boolean isSupport(MoveTemplate move) {
        Role role = classify(move);
        return role != Role.ATTACK && role != Role.OTHER;
    }

    /** Whether the move is a known status move. */
    public static boolean isMajorStatus(String id) {
        return StatusMoveRules.isKnownStatusMove(id);
    }

    public static boolean isPowder(String id) {
        return MoveKnowledge.powder(id);
    }

    public static boolean hasFriendlyFireRisk(String id) {
        return MoveKnowledge.friendlyFire(id);
    }

    public static boolean isSelfSacrifice(String id) {
        return MoveKnowledge.selfSacrifice(id);
    }

    public static boolean hasHeavyRecoil(String id) {
        return MoveKnowledge.heavyRecoil(id);
    }

    /** Duration of the field effect set up by the move. */
    public static int fieldDuration(String id) {
        return MoveKnowledge.fieldDuration(id);
    }

    /** Small type-specific tie breaker. */
    public static int typeAffinity(String moveId, Set<String> userTypes) {
        // The id is normalized before the lookups, and the type names in userTypes must match the
        // lowercase spellings used below for a bonus to apply.
        String id = normalize(moveId);
        int score = 0;
        // Bonuses add up across matching types. Example: a psychic/fairy user with "helpinghand"
        // gets 20 + 20 = 40, and a flying user with "tailwind" gets 24.
        if (userTypes.contains("flying") && "tailwind".equals(id)) score += 24;
        if (userTypes.contains("psychic") && Set.of("trickroom", "reflect", "lightscreen", "helpinghand").contains(id)) score += 20;
        if (userTypes.contains("fairy") && Set.of("followme", "helpinghand", "mistyterrain", "decorate").contains(id)) score += 20;
        if (userTypes.contains("grass") && Set.of("ragepowder", "spore", "pollenpuff", "grassyterrain").contains(id)) score += 24;
        if (userTypes.contains("electric") && Set.of("thunderwave", "electroweb", "electricterrain").contains(id)) score += 20;
        if (userTypes.contains("fighting") && Set.of("coaching", "wideguard", "quickguard").contains(id)) score += 20;
        if (userTypes.contains("ice") && Set.of("auroraveil", "snowscape", "icywind").contains(id)) score += 20;
        if (userTypes.contains("water") && Set.of("raindance", "lifedew", "healpulse").contains(id)) score += 16;
        if (userTypes.contains("fire") && Set.of("sunnyday", "willowisp").contains(id)) score += 16;
        if (userTypes.contains("dark") && Set.of("taunt", "snarl", "partingshot", "quash").contains(id)) score += 18;
        // Rock, ground and steel share one condition, so a rock/steel user earns 14 only once. A
        // fighting/steel user with "wideguard" gets 20 + 14 = 34.
        if ((userTypes.contains("rock") || userTypes.contains("ground") || userTypes.contains("steel"))
                && Set.of("sandstorm", "wideguard").contains(id)) score += 14;
        return score;
    }

    public static String normalize(String id) {
        return MoveKnowledge.id(id);
    }
}
