/*
 * Finds which Z-Crystal items in the item registry a given Pokémon can use, and builds one
 * ZCrystalItem for each. For every item that carries a ZCrystal component, compatibleItems picks a
 * single rule: first one parsed from the datapack script keyed by the crystal's normalized id,
 * then the built-in signature table, then the plain type table. The chosen rule's match checks
 * species and moveset and returns a scored Match, or null when the crystal does not apply. The
 * regexes, the tables and the rule records are immutable and static, so no state is shared between
 * calls.
 */
package com.dorribex.cobblecoop.compat.megashowdown;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.github.yajatkaul.mega_showdown.api.codec.ZCrystal;
import com.github.yajatkaul.mega_showdown.datapack.MegaShowdownDatapackRegister;
import com.github.yajatkaul.mega_showdown.utils.RegistryLocator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

final class ZCrystalCompatibility {
    /**
     * Each key pattern is case-insensitive, accepts single or double quotes, and captures only the
     * first quoted value that follows the key.
     */
    private static final Pattern Z_MOVE_FROM = Pattern.compile("(?i)\\bzMoveFrom\\s*:\\s*[\\\"']([^\\\"']+)[\\\"']");
    private static final Pattern Z_MOVE = Pattern.compile("(?i)\\bzMove\\s*:\\s*[\\\"']([^\\\"']+)[\\\"']");
    private static final Pattern Z_MOVE_TYPE = Pattern.compile("(?i)\\bzMoveType\\s*:\\s*[\\\"']([^\\\"']+)[\\\"']");
    /**
     * Captures the raw contents of the first bracketed itemUser list, stopping at the first ']'.
     * DOTALL lets the list span several lines, and QUOTED then pulls out each entry.
     */
    private static final Pattern ITEM_USERS = Pattern.compile("(?is)\\bitemUser\\s*:\\s*\\[([^]]*)]");
    private static final Pattern QUOTED = Pattern.compile("[\\\"']([^\\\"']+)[\\\"']");

    /**
     * Keys are normalized crystal ids. Values are compared with the normalized elemental type name
     * of each move in TypeRule.
     */
    private static final Map<String, String> TYPE_CRYSTALS = Map.ofEntries(
            Map.entry("buginiumz", "bug"),
            Map.entry("darkiniumz", "dark"),
            Map.entry("dragoniumz", "dragon"),
            Map.entry("electriumz", "electric"),
            Map.entry("fairiumz", "fairy"),
            Map.entry("fightiniumz", "fighting"),
            Map.entry("firiumz", "fire"),
            Map.entry("flyiniumz", "flying"),
            Map.entry("ghostiumz", "ghost"),
            Map.entry("grassiumz", "grass"),
            Map.entry("groundiumz", "ground"),
            Map.entry("iciumz", "ice"),
            Map.entry("normaliumz", "normal"),
            Map.entry("poisoniumz", "poison"),
            Map.entry("psychiumz", "psychic"),
            Map.entry("rockiumz", "rock"),
            Map.entry("steeliumz", "steel"),
            Map.entry("wateriumz", "water")
    );

    /**
     * signature() normalizes the crystal id, both move ids and every species id, so lookups and
     * comparisons run on normalized strings. The same species may appear under several crystals
     * because each crystal is matched on its own.
     */
    private static final Map<String, SignatureRule> SIGNATURE_CRYSTALS = Map.ofEntries(
            signature("aloraichiumz", "thunderbolt", "stoked sparksurfer", "raichualola"),
            signature("decidiumz", "spirit shackle", "sinister arrow raid", "decidueye"),
            signature("eeviumz", "last resort", "extreme evoboost", "eevee"),
            signature("inciniumz", "darkest lariat", "malicious moonsault", "incineroar"),
            signature("kommoniumz", "clanging scales", "clangorous soulblaze", "kommoo"),
            signature("lunaliumz", "moongeist beam", "menacing moonraze maelstrom", "lunala", "necrozmadawnwings"),
            signature("lycaniumz", "stone edge", "splintered stormshards", "lycanroc"),
            signature("marshadiumz", "spectral thief", "soulstealing 7star strike", "marshadow"),
            signature("mewniumz", "psychic", "genesis supernova", "mew"),
            signature("mimikiumz", "play rough", "lets snuggle forever", "mimikyu"),
            signature("pikaniumz", "volt tackle", "catastropika", "pikachu"),
            signature("pikashuniumz", "thunderbolt", "10000000 volt thunderbolt", "pikachuoriginal", "pikachuhoenn", "pikachusinnoh", "pikachuunova", "pikachukalos", "pikachualola", "pikachupartner", "pikachuworld"),
            signature("primariumz", "sparkling aria", "oceanic operetta", "primarina"),
            signature("snorliumz", "giga impact", "pulverizing pancake", "snorlax"),
            signature("solganiumz", "sunsteel strike", "searing sunraze smash", "solgaleo", "necrozmaduskmane"),
            signature("tapuniumz", "natures madness", "guardian of alola", "tapukoko", "tapulele", "tapubulu", "tapufini"),
            signature("ultranecroziumz", "photon geyser", "light that burns the sky", "necrozmadawnwings", "necrozmaduskmane")
    );

    private ZCrystalCompatibility() {
    }

    /**
     * Returns an empty list when there is no Pokémon or the Z-Crystal registry is not loaded yet.
     * The scripts map is keyed by raw crystal id and holds the datapack script text.
     */
    static List<MegaShowdownIntegration.ZCrystalItem> compatibleItems(Pokemon pokemon, Map<String, String> scripts) {
        if (pokemon == null || MegaShowdownDatapackRegister.Z_CRYSTAL_ITEM_REGISTRY == null) {
            return List.of();
        }

        var normalizedScripts = normalizedScripts(scripts);
        var result = new ArrayList<MegaShowdownIntegration.ZCrystalItem>();

        // Walks every registered item and wraps it in a stack only so the ZCrystal component can
        // be read. Items without that component are skipped.
        for (var item : BuiltInRegistries.ITEM) {
            var itemStack = new ItemStack(item);
            var crystal = RegistryLocator.getComponent(ZCrystal.class, itemStack);
            if (crystal == null) {
                continue;
            }

            var itemId = BuiltInRegistries.ITEM.getKey(item);
            if (itemId == null) {
                continue;
            }

            // Datapack script first, then known signature crystals, then plain type crystals.
            var crystalId = MegaShowdownIntegration.normalize(crystal.showdown_item_id());
            // A crystal with no script yields null here, because scriptMetadata returns EMPTY,
            // whose blank type produces no rule.
            var rule = scriptRule(normalizedScripts.get(crystalId));
            if (rule == null) {
                var signature = SIGNATURE_CRYSTALS.get(crystalId);
                if (signature != null) {
                    rule = signature;
                } else {
                    var type = standardCrystalType(crystalId);
                    // A blank type means the id is not in TYPE_CRYSTALS either, so rule stays null
                    // and the item is skipped.
                    if (!type.isBlank()) {
                        rule = new TypeRule(type, "");
                    }
                }
            }

            var match = rule == null ? null : rule.match(pokemon);
            if (match != null) {
                result.add(new MegaShowdownIntegration.ZCrystalItem(
                        itemId,
                        crystal.showdown_item_id(),
                        match.baseMoveId(),
                        match.zMoveId(),
                        match.signature(),
                        match.score(),
                        match.source()
                ));
            }
        }

        // distinct drops equal entries. Sorting by the item id string gives an order that does not
        // depend on the order of registry iteration.
        return result.stream()
                .distinct()
                .sorted(Comparator.comparing(item -> item.itemId().toString()))
                .toList();
    }

    /**
     * A script that names a base move and at least one user becomes a signature rule. Otherwise it
     * becomes a type rule if zMoveType is set, and otherwise null so the caller falls back to the
     * tables. The zMoveId may be blank in either rule.
     */
    private static Rule scriptRule(String script) {
        var metadata = scriptMetadata(script);
        if (!metadata.baseMoveId().isBlank() && !metadata.users().isEmpty()) {
            return new SignatureRule(metadata.baseMoveId(), metadata.zMoveId(), metadata.users());
        }

        return metadata.type().isBlank() ? null : new TypeRule(metadata.type(), metadata.zMoveId());
    }

    /**
     * Each field comes from the first match of its key, and a missing key gives a normalized "".
     * For example, zMoveFrom: "Thunderbolt" with itemUser: ["Pikachu-Alola"] gives a normalized
     * base move and a one-entry user set, which scriptRule turns into a signature rule.
     */
    static ScriptMetadata scriptMetadata(String script) {
        if (script == null || script.isBlank()) {
            return ScriptMetadata.EMPTY;
        }

        return new ScriptMetadata(
                MegaShowdownIntegration.normalize(capture(Z_MOVE_FROM, script)),
                MegaShowdownIntegration.normalize(capture(Z_MOVE, script)),
                MegaShowdownIntegration.normalize(capture(Z_MOVE_TYPE, script)),
                captures(ITEM_USERS, script)
        );
    }

    /**
     * Normalizes before the lookup, so callers may pass the raw showdown id. Returns "" for any
     * crystal that is not a plain type crystal.
     */
    static String standardCrystalType(String crystalId) {
        return TYPE_CRYSTALS.getOrDefault(MegaShowdownIntegration.normalize(crystalId), "");
    }

    /**
     * Re-keys the scripts by normalized id so they line up with the normalized crystal ids. If two
     * raw ids normalize to the same key, the one iterated last overwrites the earlier one.
     */
    private static Map<String, String> normalizedScripts(Map<String, String> scripts) {
        if (scripts == null || scripts.isEmpty()) {
            return Map.of();
        }

        var result = new LinkedHashMap<String, String>();
        scripts.forEach((id, script) -> result.put(MegaShowdownIntegration.normalize(id), script));
        return Map.copyOf(result);
    }

    private static String capture(Pattern pattern, String script) {
        var matcher = pattern.matcher(script);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Only the first itemUser list is read. When it is absent the result is an empty set, so
     * scriptRule cannot build a signature rule from that script.
     */
    private static Set<String> captures(Pattern pattern, String script) {
        var matcher = pattern.matcher(script);
        if (!matcher.find()) {
            return Set.of();
        }

        var result = new LinkedHashSet<String>();
        var quoted = QUOTED.matcher(matcher.group(1));
        while (quoted.find()) {
            result.add(MegaShowdownIntegration.normalize(quoted.group(1)));
        }
        return Set.copyOf(result);
    }

    private static Map.Entry<String, SignatureRule> signature(
            String crystalId,
            String baseMoveId,
            String zMoveId,
            String... species
    ) {
        var speciesIds = new LinkedHashSet<String>();
        for (var id : species) {
            speciesIds.add(MegaShowdownIntegration.normalize(id));
        }

        return Map.entry(
                MegaShowdownIntegration.normalize(crystalId),
                new SignatureRule(MegaShowdownIntegration.normalize(baseMoveId), MegaShowdownIntegration.normalize(zMoveId), Set.copyOf(speciesIds))
        );
    }

    /**
     * Implementations return null when the Pokémon cannot use the crystal.
     */
    private interface Rule {
        Match match(Pokemon pokemon);
    }

    /**
     * Every field is copied unchanged into the ZCrystalItem. The source field names which kind of
     * rule produced the match.
     */
    private record Match(
            String baseMoveId,
            String zMoveId,
            boolean signature,
            double score,
            String source
    ) {
    }

    /**
     * The crystal applies only when the Pokémon's species or form is listed and the Pokémon knows
     * the base move.
     */
    private record SignatureRule(String moveId, String zMoveId, Set<String> species) implements Rule {
        @Override
        public Match match(Pokemon pokemon) {
            var speciesId = MegaShowdownIntegration.normalize(pokemon.getSpecies().showdownId());
            var formId = MegaShowdownIntegration.normalize(pokemon.getForm().showdownId());
            var combinedId = speciesId + formId;

            // A target matches the species id, the form id, or their concatenation. It also
            // matches when the target begins with the species id and the rest of the target
            // appears in the concatenation: species "necrozma" with form "duskmane" matches
            // "necrozmaduskmane". A bare species target such as "pikachu" accepts every form of
            // that species.
            var matches = species.stream().anyMatch(target -> target.equals(speciesId)
                    || target.equals(formId)
                    || combinedId.equals(target)
                    || target.startsWith(speciesId) && combinedId.contains(target.substring(speciesId.length())));
            if (!matches) {
                return null;
            }

            // Takes the first move in the moveset whose normalized name equals the rule's base
            // move id.
            var move = pokemon.getMoveSet().getMoves().stream()
                    .map(Move::getTemplate)
                    .filter(template -> moveId.equals(MegaShowdownIntegration.normalize(template.getName())))
                    .findFirst()
                    .orElse(null);
            if (move == null) {
                return null;
            }

            // The score is 18 plus the move's power divided by 30, capped at 4, with negative
            // power treated as 0. Power 90 gives 21, and power 120 or more gives 22.
            return new Match(
                    moveId,
                    zMoveId,
                    true,
                    18.0 + Math.min(4.0, Math.max(0.0, move.getPower()) / 30.0),
                    "Z-Crystal signature rule"
            );
        }
    }

    /**
     * Picks the strongest move of the crystal's type, ignoring moves that isGimmickOnlyMove flags,
     * and reports that move as the base move.
     */
    private record TypeRule(String type, String zMoveId) implements Rule {
        @Override
        public Match match(Pokemon pokemon) {
            MoveTemplate bestMove = null;
            var typedMoves = 0;

            for (var move : pokemon.getMoveSet().getMoves()) {
                var template = move.getTemplate();
                var moveType = MegaShowdownIntegration.normalize(template.getElementalType().getName());
                if (!type.equals(moveType) || MegaShowdownIntegration.isGimmickOnlyMove(template)) {
                    continue;
                }

                typedMoves++;
                // The strict comparison keeps the earliest move when two moves have equal power.
                if (bestMove == null || template.getPower() > bestMove.getPower()) {
                    bestMove = template;
                }
            }

            if (bestMove == null) {
                return null;
            }

            // Same-type bonus: set when any of the Pokémon's own types equals the crystal's type.
            var hasStab = false;
            for (ElementalType elementalType : pokemon.getTypes()) {
                if (type.equals(MegaShowdownIntegration.normalize(elementalType.getName()))) {
                    hasStab = true;
                    break;
                }
            }
            // Base score plus bonuses for move power, same-type attack and number of matching moves.
            var score = 12.0
                    + (bestMove.getPower() > 0.0 ? Math.min(5.0, bestMove.getPower() / 25.0) : 1.5)
                    + (hasStab ? 1.0 : 0.0)
                    + Math.min(1.2, typedMoves * 0.4);
            return new Match(
                    MegaShowdownIntegration.normalize(bestMove.getName()),
                    zMoveId,
                    false,
                    score,
                    "Z-Crystal type rule"
            );
        }
    }

    /**
     * Blank strings and an empty user set mean that key was absent from the script. EMPTY stands
     * in for a null or blank script.
     */
    record ScriptMetadata(String baseMoveId, String zMoveId, String type, Set<String> users) {
        private static final ScriptMetadata EMPTY = new ScriptMetadata("", "", "", Set.of());
    }
}
