/*
 * Picks one team archetype (a weather, a speed-control mode, or plain balance) for a candidate
 * pool, then scores and labels team members under it. choose rates each archetype's viability from
 * how many pool members can set it up and benefit from it, adds salted deterministic jitter and
 * keeps the best. fit scores a candidate against the team built so far, and assignRoles labels the
 * final members with a setter, support, cleaner (recorded as the win condition) and anchor where
 * available, the rest as attackers. roleFor and isWinCondition read what assignRoles leaves
 * behind, so they give FLEX and false until it has run.
 */
package com.dorribex.cobblecoop.core.competitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Chooses a coherent team shell and assigns each selected species a team job. */
final class CompetitiveTeamPlan {
    /**
     * BALANCE has no entry, so setterMove returns an empty string and isSetter is false for
     * everyone under it.
     */
    private static final Map<Archetype, String> SETTER_MOVES = Map.of(
            Archetype.RAIN, "raindance",
            Archetype.SUN, "sunnyday",
            Archetype.SAND, "sandstorm",
            Archetype.SNOW, "snowscape",
            Archetype.TAILWIND, "tailwind",
            Archetype.TRICK_ROOM, "trickroom");

    private final Archetype archetype;
    /**
     * Filled by assignRoles in team order; keyed by profile id, so two profiles with the same id
     * share one entry.
     */
    private final Map<String, Role> rolesBySpecies = new LinkedHashMap<>();
    private String winConditionSpecies = "";

    private CompetitiveTeamPlan(Archetype archetype) {
        this.archetype = archetype;
    }

    /**
     * Deterministic for a given pool, size and salt. Archetypes with non-positive viability are
     * dropped, but BALANCE is always kept.
     */
    static CompetitiveTeamPlan choose(List<CompetitiveTeamRandomizer.Profile> profiles, int teamSize, long salt) {
        List<ArchetypeScore> scores = new ArrayList<>();
        for (Archetype archetype : Archetype.values()) {
            double base = viability(archetype, profiles, teamSize);
            if (base <= 0.0D && archetype != Archetype.BALANCE) continue;
            long jitterBits = mix(salt ^ (archetype.stableId() * -7046029254386353131L));
            // The top 53 bits become a double in [0, 1), so jitter lies in [0, 8) and can reorder
            // archetypes within 8 of each other, e.g. BALANCE at 16 against a plan at 12.
            double jitter = ((jitterBits >>> 11) * (1.0D / (1L << 53))) * 8.0D;
            scores.add(new ArchetypeScore(archetype, base + jitter));
        }
        // Highest score first; equal scores fall back to the lower stableId.
        scores.sort(Comparator.comparingDouble(ArchetypeScore::score).reversed()
                .thenComparing(score -> score.archetype().stableId()));
        return new CompetitiveTeamPlan(scores.isEmpty() ? Archetype.BALANCE : scores.getFirst().archetype());
    }

    Archetype archetype() { return archetype; }

    String setterMove() { return SETTER_MOVES.getOrDefault(archetype, ""); }

    /**
     * Example in a rain plan with no setter yet: a water type without Rain Dance, joining a team
     * that already has two beneficiaries, gets 13 - 9 = 4, while a Rain Dance water type gets 34 +
     * 13 = 47.
     */
    double fit(CompetitiveTeamRandomizer.Profile profile, List<CompetitiveTeamRandomizer.Profile> team) {
        int teamBenefit = (int) team.stream().filter(this::benefits).count();
        boolean teamHasSetter = team.stream().anyMatch(this::isSetter);
        double score = 0.0D;
        // A second setter is penalised once the team has one.
        if (isSetter(profile)) score += teamHasSetter ? -18.0D : 34.0D;
        if (benefits(profile)) {
            score += 13.0D;
            // Without a setter on the team, further beneficiaries are worth less.
            if (!teamHasSetter && !isSetter(profile)) score -= teamBenefit >= 2 ? 9.0D : 2.0D;
        }
        if (archetype == Archetype.BALANCE) score += (profile.bulky() ? 5.0D : 0.0D) + (profile.fast() ? 4.0D : 0.0D);
        if (profile.tools().contains("followme") || profile.tools().contains("ragepowder")) {
            score += team.stream().anyMatch(CompetitiveTeamRandomizer.Profile::fragilePower) ? 10.0D : 2.0D;
        }
        if (profile.tools().contains("fakeout") || profile.tools().contains("wideguard")) score += 5.0D;
        return score;
    }

    /**
     * Fills roles in fixed priority: bulkiest setter, bulkiest remaining partner-support user, the
     * cleaner, then the bulkiest remaining member as anchor if bulky; earlier picks are excluded
     * from later ones. Calling it again discards the previous result.
     */
    void assignRoles(List<CompetitiveTeamRandomizer.Profile> team) {
        rolesBySpecies.clear();
        winConditionSpecies = "";
        if (team.isEmpty()) return;

        Map<String, Role> assigned = new HashMap<>();
        CompetitiveTeamRandomizer.Profile setter = team.stream().filter(this::isSetter)
                .max(Comparator.comparingInt(CompetitiveTeamRandomizer.Profile::bulk)).orElse(null);
        if (setter != null) assigned.put(setter.id(), Role.SETTER);

        CompetitiveTeamRandomizer.Profile support = team.stream()
                .filter(profile -> !assigned.containsKey(profile.id()))
                .filter(CompetitiveTeamPlan::supportsPartner)
                .max(Comparator.comparingInt(CompetitiveTeamRandomizer.Profile::bulk)).orElse(null);
        if (support != null) assigned.put(support.id(), Role.SUPPORT);

        // Prefers remaining beneficiaries, then any remaining member; if every member already has
        // a role, team.getFirst() is taken and its earlier role is overwritten with CLEANER, so a
        // non-empty team always gets a win condition.
        CompetitiveTeamRandomizer.Profile cleaner = team.stream()
                .filter(profile -> !assigned.containsKey(profile.id()))
                .filter(this::benefits)
                .max(Comparator.comparingDouble(this::cleanerScore))
                .orElseGet(() -> team.stream().filter(profile -> !assigned.containsKey(profile.id()))
                        .max(Comparator.comparingDouble(this::cleanerScore)).orElse(team.getFirst()));
        assigned.put(cleaner.id(), Role.CLEANER);
        winConditionSpecies = cleaner.id();

        CompetitiveTeamRandomizer.Profile anchor = team.stream().filter(profile -> !assigned.containsKey(profile.id()))
                .max(Comparator.comparingInt(CompetitiveTeamRandomizer.Profile::bulk)).orElse(null);
        // A non-bulky leftover gets no anchor role and becomes an attacker below.
        if (anchor != null && anchor.bulky()) assigned.put(anchor.id(), Role.ANCHOR);

        for (CompetitiveTeamRandomizer.Profile profile : team) {
            Role role = assigned.get(profile.id());
            if (role == null) {
                // Only purely physical profiles become physical attackers; mixed or special ones
                // fall to SPECIAL_ATTACKER.
                role = profile.physical() && !profile.special() ? Role.PHYSICAL_ATTACKER : Role.SPECIAL_ATTACKER;
            }
            rolesBySpecies.put(profile.id(), role);
        }
    }

    Role roleFor(String species) { return rolesBySpecies.getOrDefault(species, Role.FLEX); }

    /**
     * False before assignRoles runs or after an empty team, since the id is then blank.
     */
    boolean isWinCondition(String species) { return !winConditionSpecies.isBlank() && winConditionSpecies.equals(species); }

    private boolean isSetter(CompetitiveTeamRandomizer.Profile profile) {
        String setter = setterMove();
        return !setter.isBlank() && profile.tools().contains(setter);
    }

    private boolean benefits(CompetitiveTeamRandomizer.Profile profile) {
        return switch (archetype) {
            case BALANCE -> true;
            case TAILWIND -> !profile.slow();
            case TRICK_ROOM -> profile.slow();
            // Rain also counts any profile carrying Thunder among its tools.
            case RAIN -> profile.types().contains("water") || profile.tools().contains("thunder");
            case SUN -> profile.types().contains("fire") || profile.types().contains("grass");
            case SAND -> profile.types().contains("rock") || profile.types().contains("ground") || profile.types().contains("steel");
            case SNOW -> profile.types().contains("ice");
        };
    }

    /**
     * Example: offense 120, fast, BST 500 gives 120 + 35 + 40 = 195, plus 30 if it benefits. Under
     * Trick Room slow profiles get 55 instead, and others get nothing, since benefits is false for
     * them.
     */
    private double cleanerScore(CompetitiveTeamRandomizer.Profile profile) {
        double score = profile.offense() + (profile.fast() ? 35.0D : 0.0D) + profile.bst() * 0.08D;
        if (archetype == Archetype.TRICK_ROOM && profile.slow()) score += 55.0D;
        else if (benefits(profile)) score += 30.0D;
        return score;
    }

    private static boolean supportsPartner(CompetitiveTeamRandomizer.Profile profile) {
        return profile.tools().stream().anyMatch(Set.of("followme", "ragepowder", "fakeout", "wideguard", "helpinghand", "healpulse", "coaching")::contains);
    }

    /**
     * Returns -1 when no pool member carries the setter move. Otherwise setters are capped at 22,
     * beneficiaries at 36, and each beneficiary short of the team size clamped to 2..4 costs 15.
     * Example: rain, size 6, one setter, three water types: 0.8 + 6 - 15 = -8.2.
     */
    private static double viability(Archetype archetype, List<CompetitiveTeamRandomizer.Profile> profiles, int teamSize) {
        if (archetype == Archetype.BALANCE) return 16.0D;
        String setter = SETTER_MOVES.get(archetype);
        long setters = profiles.stream().filter(profile -> profile.tools().contains(setter)).count();
        if (setters == 0L) return -1.0D;
        long beneficiaries = profiles.stream().filter(profile -> switch (archetype) {
            case BALANCE -> true;
            case TAILWIND -> !profile.slow();
            case TRICK_ROOM -> profile.slow();
            // Here only the water type counts; Thunder users do not.
            case RAIN -> profile.types().contains("water");
            case SUN -> profile.types().contains("fire") || profile.types().contains("grass");
            case SAND -> profile.types().contains("rock") || profile.types().contains("ground") || profile.types().contains("steel");
            case SNOW -> profile.types().contains("ice");
        }).count();
        int needed = Math.max(2, Math.min(4, teamSize));
        return Math.min(22.0D, setters * 0.8D) + Math.min(36.0D, beneficiaries * 2.0D) - Math.max(0L, needed - beneficiaries) * 15.0D;
    }

    /**
     * Scrambles the salted seed with shifts and multiplies so nearby salts and archetype ids give
     * unrelated jitter bits.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    /**
     * stableId seeds the jitter and breaks score ties, independent of declaration order.
     */
    enum Archetype {
        BALANCE(0), TAILWIND(1), TRICK_ROOM(2), RAIN(3), SUN(4), SAND(5), SNOW(6);
        private final int stableId;
        Archetype(int stableId) { this.stableId = stableId; }
        int stableId() { return stableId; }
    }

    enum Role { SETTER, SUPPORT, CLEANER, ANCHOR, PHYSICAL_ATTACKER, SPECIAL_ATTACKER, FLEX }

    private record ArchetypeScore(Archetype archetype, double score) {}
}
