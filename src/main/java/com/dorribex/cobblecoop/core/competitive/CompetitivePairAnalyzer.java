/*
 * Scores how well a move or ability suits a doubles team by looking at the other team members.
 * moveBonus first builds a Signals tally over the teammates (types, abilities, speed bands,
 * stat-based attacker, bulk and setup counts). It then adds a per-move synergy value and, for
 * moves DoublesMoveRoles flags as friendly-fire risks, a large reward or penalty depending on
 * whether a teammate counts as a safe partner. abilityBonus instead scans teammates' types, base
 * speeds and known moves directly and rewards abilities that absorb a teammate's spread move or
 * feed its weather. Both methods keep no state and return 0 when fewer than two team members are
 * passed.
 */
package com.dorribex.cobblecoop.core.competitive;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.core.battle.DoublesMoveRoles;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scores moves and abilities by how well they fit the other Pokémon on the
 * team, using doubles-specific cross-Pokémon signals.
 */
public final class CompetitivePairAnalyzer {
    /**
     * Weather abilities read by weatherScore; each teammate holding one adds 16 to the matching
     * weather move's score.
     */
    private static final Set<String> RAIN_ABILITIES = Set.of("swiftswim", "raindish", "hydration", "dryskin");
    private static final Set<String> SUN_ABILITIES = Set.of("chlorophyll", "solarpower", "protosynthesis", "harvest");
    private static final Set<String> SAND_ABILITIES = Set.of("sandrush", "sandforce", "sandveil");
    private static final Set<String> SNOW_ABILITIES = Set.of("slushrush", "icebody", "snowcloak");

    private CompetitivePairAnalyzer() {
    }

    /**
     * The list may include the user itself: the size check counts it, but signals skips it, so
     * user plus one partner scores against that partner alone. The friendly-fire term is added
     * after the switch, so a spread move with no case of its own still gains or loses points.
     */
    static double moveBonus(Pokemon user, MoveTemplate move, List<Pokemon> teammates) {
        if (teammates == null || teammates.size() < 2 || move == null) return 0.0D;
        String id = normalize(move.getName());
        Signals team = signals(user, teammates);
        double score = 0.0D;
        // Example: Trick Room with two slow and one fast teammate gives 2*15 - 1*11 = 19; Tailwind
        // weighs middle-speed teammates most at 12 each.
        score += switch (id) {
            case "raindance" -> weatherScore(team, "water", RAIN_ABILITIES);
            case "sunnyday" -> weatherScore(team, "fire", SUN_ABILITIES);
            // Sandstorm adds 5 per ground type and 4 per steel type on top of the usual weather
            // score.
            case "sandstorm" -> weatherScore(team, "rock", SAND_ABILITIES) + team.typeCount("ground") * 5.0D + team.typeCount("steel") * 4.0D;
            case "snowscape" -> weatherScore(team, "ice", SNOW_ABILITIES);
            case "electricterrain" -> terrainScore(team, "electric", "surgesurfer");
            case "grassyterrain" -> terrainScore(team, "grass", "grasspelt");
            case "psychicterrain" -> terrainScore(team, "psychic", "synchronize");
            case "mistyterrain" -> terrainScore(team, "fairy", "mistysurge");
            case "trickroom" -> team.slow() * 15.0D - team.fast() * 11.0D;
            case "tailwind" -> team.fast() * 5.0D + team.middleSpeed() * 12.0D - team.slow() * 3.0D;
            case "coaching" -> team.physicalAttackers() * 13.0D;
            case "helpinghand", "decorate", "instruct" -> team.attackers() * 9.0D;
            case "followme", "ragepowder" -> team.setupUsers() * 14.0D + team.fragileAttackers() * 8.0D;
            case "healpulse", "lifedew", "junglehealing", "floralhealing", "pollenpuff" -> team.bulky() * 7.0D + team.setupUsers() * 5.0D;
            case "wideguard" -> team.fragileAttackers() * 4.0D;
            default -> 0.0D;
        };
        // Adds 92 when hasSafePartner finds a matching teammate and subtracts 175 otherwise; a
        // flagged move with no case in hasSafePartner always takes the penalty.
        if (DoublesMoveRoles.hasFriendlyFireRisk(id)) {
            score += hasSafePartner(id, team) ? 92.0D : -175.0D;
        }
        return score;
    }

    /**
     * Unlike moveBonus, this reads teammates' current move sets rather than Signals, so a spread
     * move counts only if a teammate knows it. Each absorbing ability earns a flat 7 however many
     * teammates carry the move.
     */
    public static double abilityBonus(Pokemon user, String ability, List<Pokemon> teammates) {
        if (teammates == null || teammates.size() < 2) return 0.0D;
        String id = normalize(ability);
        boolean ground = false;
        boolean electric = false;
        boolean water = false;
        boolean fire = false;
        boolean grass = false;
        boolean signalMoves = false;
        int waterAllies = 0;
        int fireAllies = 0;
        int slowAllies = 0;
        for (Pokemon teammate : teammates) {
            if (teammate == null || teammate == user) continue;
            if (hasType(teammate, "water")) waterAllies++;
            if (hasType(teammate, "fire")) fireAllies++;
            // Same 65 base-speed cutoff as the slow band in signals.
            if (speed(teammate) <= 65) slowAllies++;
            for (Move move : teammate.getMoveSet().getMoves()) {
                String moveId = normalize(move.getName());
                // Any flagged spread move on any teammate makes telepathy worth 8.
                signalMoves |= DoublesMoveRoles.hasFriendlyFireRisk(moveId);
                ground |= Set.of("earthquake", "bulldoze").contains(moveId);
                electric |= "discharge".equals(moveId);
                water |= "surf".equals(moveId);
                fire |= "lavaplume".equals(moveId);
                grass |= "petalblizzard".equals(moveId);
            }
        }
        return switch (id) {
            case "levitate", "eartheater" -> ground ? 7.0D : 0.0D;
            case "voltabsorb", "lightningrod", "motordrive" -> electric ? 7.0D : 0.0D;
            case "waterabsorb", "stormdrain", "dryskin" -> water ? 7.0D : 0.0D;
            case "flashfire", "wellbakedbody" -> fire ? 7.0D : 0.0D;
            case "sapsipper" -> grass ? 7.0D : 0.0D;
            case "telepathy" -> signalMoves ? 8.0D : 0.0D;
            // Example: drizzle with two water-type teammates scores 2 * 1.5 = 3.
            case "drizzle" -> waterAllies * 1.5D;
            case "drought", "orichalcumpulse" -> fireAllies * 1.5D;
            // Needs at least two slow teammates; one is not enough.
            case "psychicsurge" -> slowAllies > 1 ? 1.0D : 0.0D;
            default -> 0.0D;
        };
    }

    /**
     * Builds a fresh Signals per call from each teammate's form base stats, skipping null entries
     * and the user. A teammate whose two attacking stats are within 10 of each other counts as
     * both physical and special, e.g. Attack 100 and Sp. Atk 95 bumps both counts.
     */
    private static Signals signals(Pokemon user, List<Pokemon> teammates) {
        Signals signals = new Signals();
        for (Pokemon teammate : teammates) {
            if (teammate == null || teammate == user) continue;
            // Each type of a dual-typed teammate is counted separately.
            teammate.getTypes().forEach(type -> signals.addType(type.showdownId()));
            signals.addAbility(normalize(teammate.getAbility().getName()));
            int attack = stat(teammate, Stats.ATTACK);
            int spa = stat(teammate, Stats.SPECIAL_ATTACK);
            int speed = speed(teammate);
            // Example: HP 80, Def 90, SpD 90 sums to 260 and is bulky; a sum of 219 with 110
            // Attack is a fragile attacker; sums from 220 to 254 land in neither group.
            int bulk = stat(teammate, Stats.HP) + stat(teammate, Stats.DEFENCE) + stat(teammate, Stats.SPECIAL_DEFENCE);
            if (attack >= spa - 10) signals.physicalAttackers++;
            if (spa >= attack - 10) signals.specialAttackers++;
            // Each teammate falls in exactly one band: 65 or below slow, 100 or above fast, 66 to
            // 99 middle.
            if (speed <= 65) signals.slow++;
            else if (speed >= 100) signals.fast++;
            else signals.middleSpeed++;
            if (bulk >= 255) signals.bulky++;
            if (bulk < 220 && Math.max(attack, spa) >= 105) signals.fragileAttackers++;
            // Counted once per teammate however many setup moves it has.
            boolean hasSetup = false;
            for (Move move : teammate.getMoveSet().getMoves()) {
                if (DoublesMoveRoles.classify(move.getTemplate()) == DoublesMoveRoles.Role.SETUP) {
                    hasSetup = true;
                    break;
                }
            }
            if (hasSetup) signals.setupUsers++;
        }
        return signals;
    }

    /**
     * Example: rain with two water types and one swiftswim holder gives 2*9 + 1*16 = 34.
     */
    private static double weatherScore(Signals team, String type, Set<String> abilities) {
        return team.typeCount(type) * 9.0D + team.abilityCount(abilities) * 16.0D;
    }

    private static double terrainScore(Signals team, String type, String ability) {
        return team.typeCount(type) * 7.0D + team.abilityCount(Set.of(ability)) * 13.0D;
    }

    /**
     * Lists, per spread move, the teammate types or abilities accepted as a safe partner;
     * telepathy is accepted for every listed move, and moves without a case return false.
     */
    private static boolean hasSafePartner(String move, Signals team) {
        return switch (move) {
            case "earthquake", "bulldoze" -> team.hasType("flying") || team.hasAbility("levitate", "eartheater", "telepathy");
            case "discharge" -> team.hasType("ground") || team.hasAbility("voltabsorb", "lightningrod", "motordrive", "telepathy");
            case "surf" -> team.hasAbility("waterabsorb", "stormdrain", "dryskin", "telepathy");
            case "lavaplume" -> team.hasAbility("flashfire", "wellbakedbody", "telepathy");
            case "sludgewave" -> team.hasType("steel") || team.hasAbility("telepathy");
            case "boomburst" -> team.hasType("ghost") || team.hasAbility("soundproof", "telepathy");
            case "petalblizzard" -> team.hasAbility("sapsipper", "telepathy");
            case "teeterdance" -> team.hasAbility("owntempo", "telepathy");
            default -> false;
        };
    }

    private static boolean hasType(Pokemon pokemon, String wanted) {
        for (ElementalType type : pokemon.getTypes()) if (wanted.equals(type.showdownId())) return true;
        return false;
    }

    /**
     * Reads the species form's base stats, not the individual's actual stats; a missing entry
     * reads as 1.
     */
    private static int stat(Pokemon pokemon, Stats stat) { return pokemon.getForm().getBaseStats().getOrDefault(stat, 1); }
    private static int speed(Pokemon pokemon) { return stat(pokemon, Stats.SPEED); }
    private static String normalize(String value) { return DoublesMoveRoles.normalize(value); }

    /**
     * Mutable per-call tally: signals increments the counters directly and moveBonus reads them
     * through the accessors.
     */
    private static final class Signals {
        private final Map<String, Integer> types = new HashMap<>();
        private final Map<String, Integer> abilities = new HashMap<>();
        private int physicalAttackers;
        private int specialAttackers;
        private int slow;
        private int fast;
        private int middleSpeed;
        private int bulky;
        private int fragileAttackers;
        private int setupUsers;

        void addType(String type) { types.merge(type, 1, Integer::sum); }
        void addAbility(String ability) { abilities.merge(ability, 1, Integer::sum); }
        int typeCount(String type) { return types.getOrDefault(type, 0); }
        /**
         * Sums across all listed abilities, so two teammates with different rain abilities count
         * as 2.
         */
        int abilityCount(Set<String> values) { return values.stream().mapToInt(value -> abilities.getOrDefault(value, 0)).sum(); }
        boolean hasType(String type) { return typeCount(type) > 0; }
        boolean hasAbility(String... values) { for (String value : values) if (abilities.containsKey(value)) return true; return false; }
        int physicalAttackers() { return physicalAttackers; }
        int specialAttackers() { return specialAttackers; }
        /**
         * Takes the larger count, since a mixed attacker is already counted in both.
         */
        int attackers() { return Math.max(physicalAttackers, specialAttackers); }
        int slow() { return slow; }
        int fast() { return fast; }
        int middleSpeed() { return middleSpeed; }
        int bulky() { return bulky; }
        int fragileAttackers() { return fragileAttackers; }
        int setupUsers() { return setupUsers; }
    }
}
