/*
 * Turns the text of one Showdown move script into a MegaShowdownIntegration.MoveEffect. moveEffect
 * runs the lenient Parser over the whole script, which yields nested maps, lists, Strings,
 * Doubles, Booleans, nulls and Code records for anything that is not plain data. A new Reader then
 * walks that tree: data fields first, then secondaries, then regex matches over the collected Code
 * text. Most values keep the first source that sets them, so that order decides which source wins.
 * A parse error ends as MoveEffect.NONE rather than reaching the caller.
 */
package com.dorribex.cobblecoop.compat.megashowdown;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the side effects of one Showdown move script, the object literal Mega Showdown keeps per
 * move (for example {@code {name: "Icy Wind", basePower: 55, secondary: {chance: 100, boosts:
 * {spe: -1}}, target: "allAdjacentFoes"}}). Data fields are read as they are; effects that only
 * appear inside handler code (G-Max moves mostly) are recognised from the usual calls such as
 * {@code addSideCondition('x')} or {@code this.boost({spe: -1}, pokemon)}.
 */
final class ShowdownScriptMetadata {
    /**
     * Targets whose primary boosts and volatile statuses land on the user's own side.
     */
    private static final Set<String> SELF_TARGETS = Set.of("self", "allies", "adjacentallyorself", "allyside");
    /**
     * Showdown keeps these conditions in its condition table with a 5-turn duration, so a move
     * that only names one states no duration itself.
     */
    private static final int DEFAULT_FIELD_DURATION = 5;

    /**
     * Captures the first quoted argument of a status call, e.g. target.trySetStatus('par', source)
     * gives par; a status passed in a variable is not matched.
     */
    private static final Pattern CODE_STATUS =
            Pattern.compile("\\b(?:trySetStatus|setStatus)\\(\\s*['\"]([^'\"]+)['\"]");
    /**
     * Captures the quoted id of addVolatile('confusion'); readCode uses it only when the handler
     * text also mentions foes.
     */
    private static final Pattern CODE_VOLATILE = Pattern.compile("\\baddVolatile\\(\\s*['\"]([^'\"]+)['\"]");
    /**
     * Captures the quoted id of a weather, terrain, side condition or pseudo-weather call, such as
     * addSideCondition('spikes').
     */
    private static final Pattern CODE_FIELD = Pattern.compile(
            "\\b(?:setWeather|setTerrain|addSideCondition|addPseudoWeather)\\(\\s*['\"]([^'\"]+)['\"]");
    /**
     * Group 1 is an object literal up to its first '}', group 2 the optional next argument as a
     * dotted name: this.boost({spe: -1}, pokemon) gives {spe: -1} and pokemon.
     */
    private static final Pattern CODE_BOOST = Pattern.compile("\\bboost\\(\\s*(\\{[^}]*\\})\\s*(?:,\\s*([A-Za-z_$][\\w$.]*))?");
    /**
     * Matches heal(pokemon.baseMaxhp / 2) or heal(maxhp / 4) and captures the divisor; a heal
     * written any other way is not matched.
     */
    private static final Pattern CODE_HEAL =
            Pattern.compile("\\bheal\\(\\s*(?:[\\w.]+\\.)?(?:baseM|m)axhp\\s*/\\s*(\\d+(?:\\.\\d+)?)");

    private ShowdownScriptMetadata() {
    }

    /**
     * A blank or unreadable script gives MoveEffect.NONE, which is not known. Any readable object
     * is known, even when the move has no side effect at all.
     */
    static MegaShowdownIntegration.MoveEffect moveEffect(String script) {
        if (script == null || script.isBlank()) return MegaShowdownIntegration.MoveEffect.NONE;
        Map<String, Object> move;
        try {
            Parser parser = new Parser(script);
            Object value = parser.value();
            // Only a non-empty top-level object counts: an array, a bare value or {} gives NONE.
            if (!(value instanceof Map<?, ?> map) || map.isEmpty()) return MegaShowdownIntegration.MoveEffect.NONE;
            move = asObject(map);
        } catch (IllegalArgumentException | IndexOutOfBoundsException unreadable) {
            return MegaShowdownIntegration.MoveEffect.NONE;
        }
        return new Reader(move).effect();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asObject(Object value) {
        // Anything that is not an object reads as an immutable empty map, so callers can chain get
        // and isEmpty on missing fields; keys from Parser.object are always Strings.
        return value instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }

    private static List<Object> asList(Object value) {
        return value instanceof List<?> list ? new ArrayList<>(list) : List.of();
    }

    private static String text(Object value) {
        return value instanceof String string ? string : "";
    }

    private static double number(Object value, double fallback) {
        // Parser yields numbers only as Double, so a Boolean, String or Code value falls back; a
        // quoted chance: '30' is not a number here.
        return value instanceof Double number ? number : fallback;
    }

    /** Showdown writes fractions as [numerator, denominator], e.g. drain: [1, 2]. */
    private static double fraction(Object value) {
        List<Object> parts = asList(value);
        // Anything but a two-element array, such as a bare 0.5, gives 0.
        if (parts.size() != 2) return 0;
        double denominator = number(parts.get(1), 0);
        // A zero or negative denominator gives 0 instead of dividing, and a negative result is
        // clamped: [1, 2] gives 0.5, [-1, 2] gives 0.
        return denominator > 0 ? Math.max(0, number(parts.get(0), 0) / denominator) : 0;
    }

    /**
     * Collects the effects while walking the script. Primary effects are certain; effects only
     * found in secondaries happen with the first such secondary's chance.
     */
    private static final class Reader {
        private final Map<String, Object> move;
        /**
         * Decides whether primary boosts go to the user and whether a primary status is read at
         * all.
         */
        private final boolean selfTargeted;
        /**
         * Stat-stage changes; zero means unset, and applyBoosts fills each only while it is still
         * zero.
         */
        private int offenseBoost;
        private int speedBoost;
        private int targetOffenseChange;
        private int targetSpeedChange;
        private String condition = "";
        private String fieldEffect = "";
        /**
         * Whether an unstated duration defaults to DEFAULT_FIELD_DURATION; false leaves a side
         * condition such as Spikes at duration 0.
         */
        private boolean fieldFromCondition;
        /**
         * Set by any certain effect; it forces the reported chance to 1 even when a secondary also
         * had one.
         */
        private boolean primaryEffect;
        /**
         * -1 means no secondary effect seen yet; both readers set it only from this sentinel, so
         * the first chance found is kept.
         */
        private double secondaryChance = -1;

        Reader(Map<String, Object> move) {
            this.move = move;
            // Target ids are compared normalized, so adjacentAllyOrSelf matches
            // adjacentallyorself.
            this.selfTargeted = SELF_TARGETS.contains(
                    MegaShowdownIntegration.normalize(text(move.get("target"))));
        }

        MegaShowdownIntegration.MoveEffect effect() {
            double heal = fraction(move.get("heal"));
            double drain = fraction(move.get("drain"));
            double recoil = fraction(move.get("recoil"));
            // These flags only raise the recoil: a recoil array above 0.5 or 0.25 is kept as it
            // is.
            if (Boolean.TRUE.equals(move.get("mindBlownRecoil"))) recoil = Math.max(recoil, 0.5);
            if (Boolean.TRUE.equals(move.get("struggleRecoil"))) recoil = Math.max(recoil, 0.25);

            // Data runs before secondaries and handler code; since condition, fieldEffect and the
            // boost fields keep their first value, a value written as data wins over one found in
            // code.
            readPrimary();
            for (Object secondary : secondaries()) readSecondary(asObject(secondary));
            readCode();
            // Code is searched for a heal only when no heal array was given.
            if (heal == 0) heal = codeHeal();

            int duration = 0;
            if (!fieldEffect.isEmpty()) {
                Object stated = asObject(move.get("condition")).get("duration");
                // A duration stated in the move's condition block wins, truncated to an int;
                // otherwise 5 when fieldFromCondition is set, else 0. Reflect as a sideCondition
                // with no stated duration gives 5, Spikes gives 0.
                duration = stated instanceof Double value ? value.intValue()
                        : fieldFromCondition ? DEFAULT_FIELD_DURATION : 0;
            }
            Object selfdestruct = move.get("selfdestruct");
            // Any selfdestruct value except absent, null, false or an empty string counts, so
            // true, 'always' and 'ifHit' all mark self-sacrifice.
            boolean selfSacrifice = selfdestruct != null && !Boolean.FALSE.equals(selfdestruct)
                    && !"".equals(selfdestruct);
            // Icy Wind has no primary effect and a secondary with chance 100, so chance is 1; with
            // chance 30 it would be 0.3. With no secondary effect at all the chance is 1.
            double chance = primaryEffect || secondaryChance < 0 ? 1 : secondaryChance;

            return new MegaShowdownIntegration.MoveEffect(
                    heal, drain, recoil, offenseBoost, speedBoost, targetOffenseChange, targetSpeedChange,
                    chance, condition, fieldEffect, duration, selfSacrifice, true,
                    tacticalValue(chance, selfSacrifice));
        }

        private void readPrimary() {
            Map<String, Object> boosts = asObject(move.get("boosts"));
            // Primary boosts follow the move's target: on a self-targeted move they count for the
            // user, otherwise for the target.
            if (!boosts.isEmpty()) {
                applyBoosts(boosts, selfTargeted);
                primaryEffect = true;
            }
            Map<String, Object> self = asObject(move.get("self"));
            // A self block's boosts always count for the user, whatever the target.
            if (!asObject(self.get("boosts")).isEmpty()) {
                applyBoosts(asObject(self.get("boosts")), true);
                primaryEffect = true;
            }
            // On a self-targeted move a status lands on the user, so it is not reported as a
            // condition.
            if (!selfTargeted) {
                String status = firstNonBlank(text(move.get("status")), text(move.get("volatileStatus")));
                if (!status.isEmpty() && condition.isEmpty()) {
                    condition = MegaShowdownIntegration.normalize(status);
                    primaryEffect = true;
                }
            }
            // Keys are tried in this order and the first non-empty one wins; the emptiness check
            // also keeps any earlier field effect.
            for (String key : List.of("weather", "terrain", "pseudoWeather", "sideCondition")) {
                String field = text(move.get(key));
                if (!field.isEmpty() && fieldEffect.isEmpty()) {
                    fieldEffect = MegaShowdownIntegration.normalize(field);
                    // Side conditions such as Spikes stay until removed; the others use the
                    // condition table's duration.
                    fieldFromCondition = !key.equals("sideCondition") || asObject(move.get("condition")).containsKey("duration")
                            || isTimedSideCondition(fieldEffect);
                    primaryEffect = true;
                }
            }
        }

        private List<Object> secondaries() {
            // A secondaries array wins; a single secondary object becomes a one-element list, and
            // secondary: null gives none.
            List<Object> list = asList(move.get("secondaries"));
            if (!list.isEmpty()) return list;
            Object secondary = move.get("secondary");
            return secondary instanceof Map<?, ?> ? List.of(secondary) : List.of();
        }

        private void readSecondary(Map<String, Object> secondary) {
            if (secondary.isEmpty()) return;
            boolean effect = false;
            Map<String, Object> boosts = asObject(secondary.get("boosts"));
            if (!boosts.isEmpty()) {
                // Boosts directly in a secondary always count for the target, unlike primary
                // boosts.
                applyBoosts(boosts, false);
                effect = true;
            }
            Map<String, Object> selfBoosts = asObject(asObject(secondary.get("self")).get("boosts"));
            if (!selfBoosts.isEmpty()) {
                applyBoosts(selfBoosts, true);
                effect = true;
            }
            String status = firstNonBlank(text(secondary.get("status")), text(secondary.get("volatileStatus")));
            if (!status.isEmpty()) {
                // The condition is filled only while empty, but the secondary still counts as an
                // effect for the chance.
                if (condition.isEmpty()) condition = MegaShowdownIntegration.normalize(status);
                effect = true;
            }
            // Only a secondary carrying an effect sets the chance: 30 gives 0.3, and values are
            // clamped, so 150 gives 1.
            if (effect && secondaryChance < 0) {
                // A secondary without a chance always happens.
                secondaryChance = Math.max(0, Math.min(1, number(secondary.get("chance"), 100) / 100));
            }
        }

        /**
         * Handler code: calls on foes (source.foes(), the hit target) count for the target, calls
         * on the user or its allies for the user.
         */
        private void readCode() {
            StringBuilder all = new StringBuilder();
            collectCode(move, all);
            String code = all.toString();
            if (code.isEmpty()) return;
            // A copy without the secondaries, so their handler text is left out of primaryCode;
            // the move map itself is not changed.
            Map<String, Object> own = new LinkedHashMap<>(move);
            own.remove("secondary");
            own.remove("secondaries");
            StringBuilder primary = new StringBuilder();
            collectCode(own, primary);
            String primaryCode = primary.toString();
            // A handler naming foes() or .foe. lets addVolatile calls count and points unnamed
            // boost receivers at the target.
            boolean foes = code.contains("foes()") || code.contains(".foe.");
            if (condition.isEmpty()) {
                String found = firstMatch(CODE_STATUS, primaryCode);
                if (found.isEmpty() && foes) found = firstMatch(CODE_VOLATILE, primaryCode);
                boolean inPrimary = !found.isEmpty();
                // Nothing in primary code: the full text is searched, which adds only secondary
                // handler text.
                if (!inPrimary) {
                    found = firstMatch(CODE_STATUS, code);
                    if (found.isEmpty() && foes) found = firstMatch(CODE_VOLATILE, code);
                }
                if (!found.isEmpty()) {
                    condition = MegaShowdownIntegration.normalize(found);
                    // A condition from primary code is certain; one found only in secondary code
                    // takes codeSecondaryChance unless a data secondary already set the chance.
                    if (inPrimary) primaryEffect = true;
                    else if (secondaryChance < 0) secondaryChance = codeSecondaryChance();
                }
            }
            if (fieldEffect.isEmpty()) {
                // A field call anywhere counts as certain and gets the default duration unless the
                // condition block states one.
                String found = firstMatch(CODE_FIELD, code);
                if (!found.isEmpty()) {
                    fieldEffect = MegaShowdownIntegration.normalize(found);
                    fieldFromCondition = true;
                    primaryEffect = true;
                }
            }
            // Every boost call is applied and marks the effect certain, even one in secondary
            // code; applyBoosts only fills stats data left at zero.
            Matcher boost = CODE_BOOST.matcher(code);
            while (boost.find()) {
                Map<String, Object> boosts;
                try {
                    // A boost object that does not parse, such as one cut at a nested '}', is
                    // skipped.
                    boosts = asObject(new Parser(boost.group(1)).value());
                } catch (IllegalArgumentException | IndexOutOfBoundsException unreadable) {
                    continue;
                }
                String receiver = boost.group(2) == null ? "" : boost.group(2);
                // this.boost({spe: -1}, pokemon) counts for the target when the code mentions
                // foes(), for the user when it does not; a receiver starting with source, or
                // alliesAndSelf() anywhere, means the user.
                boolean self = receiver.startsWith("source") || code.contains("alliesAndSelf()")
                        || !foes && !receiver.equals("target");
                applyBoosts(boosts, self);
                primaryEffect = true;
            }
        }

        /** The chance of the first secondary that carries handler code; without a chance it always happens. */
        private double codeSecondaryChance() {
            // With secondaries [{chance: 10}, {chance: 30, onHit() {...}}] the second carries
            // code, so 0.3 is returned.
            for (Object secondary : secondaries()) {
                StringBuilder text = new StringBuilder();
                collectCode(secondary, text);
                if (text.length() > 0) {
                    return Math.max(0, Math.min(1, number(asObject(secondary).get("chance"), 100) / 100));
                }
            }
            return 1;
        }

        private double codeHeal() {
            StringBuilder all = new StringBuilder();
            collectCode(move, all);
            // Only the first matching heal call counts.
            String divisor = firstMatch(CODE_HEAL, all.toString());
            if (divisor.isEmpty()) return 0;
            double value = Double.parseDouble(divisor);
            // The regex admits only digits with an optional decimal part, so parsing cannot fail;
            // heal(maxhp / 4) gives 0.25, and a divisor of 0 gives no heal.
            return value > 0 ? 1 / value : 0;
        }

        /** The condition block describes the field effect itself, not what the move does. */
        private static void collectCode(Object value, StringBuilder out) {
            if (value instanceof Code code) {
                // Method shorthand keeps its whole text from the key, so searches also see the
                // handler's name; each piece ends with a newline.
                out.append(code.text()).append('\n');
            } else if (value instanceof Map<?, ?> map) {
                map.forEach((key, nested) -> {
                    // The condition key is skipped at every depth, not only at the top of the
                    // move.
                    if (!"condition".equals(key)) collectCode(nested, out);
                });
            } else if (value instanceof List<?> list) {
                list.forEach(nested -> collectCode(nested, out));
            }
        }

        /**
         * Offense is the larger change of Attack and Special Attack (the lower one when both
         * fall); the first source that changes a value sets it.
         */
        private void applyBoosts(Map<String, Object> boosts, boolean self) {
            // Fractional stages are truncated toward zero by the int cast.
            int attack = (int) number(boosts.get("atk"), 0);
            int special = (int) number(boosts.get("spa"), 0);
            // atk 1 and spa 2 give 2; atk -1 and spa -2 give -2; atk 1 and spa -1 give 1, since
            // one rise is enough to take the larger.
            int offense = attack > 0 || special > 0 ? Math.max(attack, special) : Math.min(attack, special);
            int speed = (int) number(boosts.get("spe"), 0);
            // A source that gives 0 for a stat does not block later sources.
            if (self) {
                if (offenseBoost == 0) offenseBoost = offense;
                if (speedBoost == 0) speedBoost = speed;
            } else {
                if (targetOffenseChange == 0) targetOffenseChange = offense;
                if (targetSpeedChange == 0) targetSpeedChange = speed;
            }
        }

        /**
         * The competitive evaluator's secondary value (CompetitiveStandardMoveEffects.Profile):
         * self boosts, lowered target stats, a condition and a field effect, less 1.25 for
         * self-sacrifice, scaled by the chance and kept in -1.25..2.50. Heal, drain and recoil
         * add nothing there, so nothing here.
         */
        private double tacticalValue(double chance, boolean selfSacrifice) {
            // Swords Dance's atk +2 on the user gives 0.56; Dragon Dance's atk +1 and spe +1 give
            // 0.62; a certain spe -1 on the target gives 0.24; a move that only self-destructs
            // gives -1.25.
            double raw = Math.max(0, offenseBoost) * .28
                    + Math.max(0, speedBoost) * .34
                    + Math.max(0, -targetOffenseChange) * .20
                    + Math.max(0, -targetSpeedChange) * .24
                    + (condition.isEmpty() ? 0 : .45)
                    + (fieldEffect.isEmpty() ? 0 : .55)
                    - (selfSacrifice ? 1.25 : 0);
            // The chance scales the sum before clamping, so a 30% speed drop on the target gives
            // 0.072.
            return Math.max(-1.25, Math.min(2.50, raw * (chance <= 0 ? 1 : chance)));
        }

        private static boolean isTimedSideCondition(String id) {
            // The ids are normalized ones; a timed side condition gets the default duration when
            // the move states none.
            return Set.of("reflect", "lightscreen", "auroraveil", "tailwind", "safeguard", "mist", "luckychant")
                    .contains(id);
        }
    }

    private static String firstNonBlank(String first, String second) {
        // Arguments come from text(), so they are never null; the second is used only when the
        // first is blank, so status wins over volatileStatus.
        return first.isBlank() ? second : first;
    }

    private static String firstMatch(Pattern pattern, String text) {
        // Only group 1 of the first match is returned; no match gives an empty string, which
        // callers read as not found.
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1) : "";
    }

    /** Source text of a handler or of an expression that is not plain data. */
    private record Code(String text) {
    }

    /**
     * A lenient reader for the object literals of Showdown's data files: objects, arrays,
     * strings, numbers, true/false/null, method shorthand and functions (kept as Code), and any
     * other expression up to the next separator (also Code). Comments are skipped.
     */
    private static final class Parser {
        private final String source;
        private int index;

        Parser(String source) {
            this.source = source;
        }

        Object value() {
            skip();
            // At the end of the text peek gives '\0', which falls through to expression and raises
            // an error.
            char c = peek();
            if (c == '{') return object();
            if (c == '[') return array();
            if (c == '"' || c == '\'' || c == '`') return string();
            if (c == '-' || c == '+' || c == '.' || Character.isDigit(c)) {
                int start = index;
                Double number = number();
                if (number != null) return number;
                // When number() rejects the text, as with 1 + 1 or -x, the index is rewound and
                // the text is kept as Code.
                index = start;
                return expression();
            }
            if (Character.isJavaIdentifierStart(c)) {
                int start = index;
                String word = identifier();
                skip();
                // Literals count only when a separator follows, so true && x becomes Code.
                switch (word) {
                    case "true": if (atSeparator()) return Boolean.TRUE; break;
                    case "false": if (atSeparator()) return Boolean.FALSE; break;
                    case "null", "undefined": if (atSeparator()) return null; break;
                    default: break;
                }
                // Any other word, such as function, is rewound and read as an expression.
                index = start;
            }
            return expression();
        }

        private Map<String, Object> object() {
            // Trailing commas are accepted because the loop checks for '}' before reading each
            // key.
            expect('{');
            Map<String, Object> result = new LinkedHashMap<>();
            while (true) {
                skip();
                if (peek() == '}') {
                    index++;
                    return result;
                }
                int entryStart = index;
                String key = key();
                skip();
                char next = peek();
                if (next == ':') {
                    index++;
                    result.put(key, value());
                } else if (next == '(') {
                    // Method shorthand: name(args) { body }
                    skipBalanced('(', ')');
                    skip();
                    skipBalanced('{', '}');
                    result.put(key, new Code(source.substring(entryStart, index)));
                } else if (next == ',' || next == '}') {
                    // Shorthand property: the key itself stands as its Code, as in { onHit, }.
                    result.put(key, new Code(key));
                } else {
                    // Anything else, such as async onHit(), aborts the whole parse.
                    throw new IllegalArgumentException("Unexpected '" + next + "' after key " + key);
                }
                skip();
                if (peek() == ',') {
                    index++;
                } else if (peek() != '}') {
                    throw new IllegalArgumentException("Expected ',' or '}' at " + index);
                }
            }
        }

        private List<Object> array() {
            // Like object(): trailing comma allowed, and running off the end reaches value() at
            // '\0', which throws.
            expect('[');
            List<Object> result = new ArrayList<>();
            while (true) {
                skip();
                if (peek() == ']') {
                    index++;
                    return result;
                }
                result.add(value());
                skip();
                if (peek() == ',') {
                    index++;
                } else if (peek() != ']') {
                    throw new IllegalArgumentException("Expected ',' or ']' at " + index);
                }
            }
        }

        private String key() {
            char c = peek();
            if (c == '"' || c == '\'' || c == '`') return string();
            int start = index;
            while (index < source.length() && (Character.isJavaIdentifierPart(peek()) || peek() == '.')) index++;
            // At the end of the text or before a stray symbol there is no key, which also ends an
            // unterminated object with an error.
            if (start == index) throw new IllegalArgumentException("Expected a key at " + index);
            return source.substring(start, index);
        }

        private String string() {
            // Template strings are read like plain ones; ${...} stays as text.
            char quote = source.charAt(index++);
            StringBuilder out = new StringBuilder();
            while (true) {
                // No end check: an unterminated string runs off the text and charAt throws.
                char c = source.charAt(index++);
                if (c == quote) return out.toString();
                if (c == '\\') {
                    char escaped = source.charAt(index++);
                    // Only \n and \t are translated; any other escaped character is kept as it is,
                    // so \' gives '.
                    out.append(switch (escaped) {
                        case 'n' -> '\n';
                        case 't' -> '\t';
                        default -> escaped;
                    });
                } else {
                    out.append(c);
                }
            }
        }

        private Double number() {
            int start = index;
            if (peek() == '-' || peek() == '+') index++;
            // A sign is taken only at the start, so 1e-5 stops at 1e and is rejected, as is 0x10;
            // both are then read as Code.
            while (index < source.length() && (Character.isDigit(peek()) || peek() == '.' || peek() == 'e'
                    || peek() == 'E')) index++;
            String text = source.substring(start, index);
            skip();
            if (!atSeparator()) return null;
            try {
                return Double.valueOf(text);
            } catch (NumberFormatException notNumber) {
                return null;
            }
        }

        private String identifier() {
            int start = index;
            while (index < source.length() && Character.isJavaIdentifierPart(peek())) index++;
            return source.substring(start, index);
        }

        /** Raw text up to the next ',', '}' or ']' outside brackets and strings. */
        private Code expression() {
            // Brackets, strings and comments are skipped whole, so a ',' inside foo(a, b) or a
            // string does not end the expression.
            int start = index;
            while (index < source.length()) {
                char c = peek();
                if (c == ',' || c == '}' || c == ']') break;
                if (c == '{') skipBalanced('{', '}');
                else if (c == '(') skipBalanced('(', ')');
                else if (c == '[') skipBalanced('[', ']');
                else if (c == '"' || c == '\'' || c == '`') string();
                else if (startsComment()) skip();
                else index++;
            }
            String text = source.substring(start, index).trim();
            // Empty text, such as a value missing after ':', is an error.
            if (text.isEmpty()) throw new IllegalArgumentException("Expected a value at " + start);
            return new Code(text);
        }

        private void skipBalanced(char open, char close) {
            // Only the given pair is counted; strings and comments are skipped so brackets inside
            // them do not change the depth, and a missing close runs off the end where charAt
            // throws.
            expect(open);
            int depth = 1;
            while (depth > 0) {
                char c = source.charAt(index);
                if (c == '"' || c == '\'' || c == '`') {
                    string();
                    continue;
                }
                if (startsComment()) {
                    skip();
                    continue;
                }
                index++;
                if (c == open) depth++;
                else if (c == close) depth--;
            }
        }

        private boolean atSeparator() {
            // The end of the text also counts, so a bare top-level 55 or true parses.
            return index >= source.length() || peek() == ',' || peek() == '}' || peek() == ']';
        }

        private boolean startsComment() {
            // A lone '/' as in a / b is division, not a comment.
            return peek() == '/' && index + 1 < source.length()
                    && (source.charAt(index + 1) == '/' || source.charAt(index + 1) == '*');
        }

        private void skip() {
            while (index < source.length()) {
                char c = peek();
                if (Character.isWhitespace(c)) {
                    index++;
                } else if (startsComment() && source.charAt(index + 1) == '/') {
                    while (index < source.length() && peek() != '\n') index++;
                } else if (startsComment()) {
                    // An unterminated block comment consumes the rest of the text.
                    int end = source.indexOf("*/", index + 2);
                    index = end < 0 ? source.length() : end + 2;
                } else {
                    return;
                }
            }
        }

        private char peek() {
            // '\0' at the end lets callers compare without bounds checks; the parser looks for no
            // such character.
            return index < source.length() ? source.charAt(index) : '\0';
        }

        private void expect(char c) {
            // The IllegalArgumentException reaches moveEffect or readCode, which both catch it.
            if (peek() != c) throw new IllegalArgumentException("Expected '" + c + "' at " + index);
            index++;
        }
    }
}
