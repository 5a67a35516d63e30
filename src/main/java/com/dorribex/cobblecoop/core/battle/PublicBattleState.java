/*
 * Rebuilds what a spectator can see of a battle from Showdown-style protocol lines of the form
 * "|command|arg|arg". sync and ingest feed raw messages through ingestLine, which sends each
 * command to a handler that updates per-Pokémon PokemonView records, field and side conditions,
 * roster counts and faint tallies. Views are stored by identity and reached through the slot map,
 * so they outlive a switch-out. The query methods resolve a slot to the view that occupies it now.
 * Every non-private method is synchronized on the instance, so queries and ingestion share one
 * lock.
 */
package com.dorribex.cobblecoop.core.battle;

import com.dorribex.cobblecoop.core.rules.RuleIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

final class PublicBattleState {
    /**
     * Keyed by the string built in identity() ("side|label|species"), plus a "#n" suffix from
     * switchIdentity when that key is already taken. Views are never removed except by clear, so
     * benched and fainted Pokémon stay here.
     */
    private final Map<String, PokemonView> pokemonByIdentity = new LinkedHashMap<>();
    /**
     * Maps a normalized slot id to the identity of the Pokémon now in that slot; each view's
     * activePnx holds the reverse link.
     */
    private final Map<String, String> activeIdentityByPnx = new LinkedHashMap<>();
    private final Set<BattleEffectId> fieldConditions = new LinkedHashSet<>();
    private final Map<String, Set<BattleEffectId>> sideConditions = new LinkedHashMap<>();
    /**
     * Counts every "poke" line per side, while rosterBySide below keeps only the lines whose
     * species parsed non-blank.
     */
    private final Map<String, Integer> rosterSizes = new LinkedHashMap<>();
    private final Map<String, List<PublicRosterEntry>> rosterBySide = new LinkedHashMap<>();
    /**
     * Per-side faint counts by roster species, which publicReserves uses to cross fainted Pokémon
     * off the declared roster.
     */
    private final Map<String, Map<String, Integer>> faintedSpeciesBySide = new LinkedHashMap<>();
    private final Map<String, Integer> faintedBySide = new LinkedHashMap<>();
    /**
     * A side is added on its first terastallization and stays until clear.
     */
    private final Set<String> terastallizedSides = new LinkedHashSet<>();
    /**
     * Number of entries of the list last passed to sync that have been processed; ingest(Iterable)
     * does not advance it.
     */
    private int consumedMessages;
    private int turn;

    /**
     * Treats the list as an append-only log and processes only entries past consumedMessages. A
     * shorter list means a new log, so state is rebuilt: with 10 consumed and a list of 4, clear
     * resets the counter to 0 and all 4 are ingested.
     */
    synchronized void sync(List<String> messages) {
        if (messages.size() < consumedMessages) {
            clear();
        }
        for (int index = consumedMessages; index < messages.size(); index++) {
            ingest(messages.get(index));
        }
        consumedMessages = messages.size();
    }

    synchronized void ingest(Iterable<String> messages) {
        messages.forEach(this::ingest);
    }

    synchronized int turn() {
        return turn;
    }

    /**
     * Returns a copy so the caller never sees moves recorded later.
     */
    synchronized Set<String> knownMoves(String pnx) {
        PokemonView view = activeView(pnx);
        return view == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(view.knownMoves));
    }

    synchronized Optional<String> knownAbility(String pnx) {
        PokemonView view = activeView(pnx);
        return view == null || view.ability.isBlank() ? Optional.empty() : Optional.of(view.ability);
    }

    synchronized Optional<String> knownItem(String pnx) {
        PokemonView view = activeView(pnx);
        return view == null || view.item.isBlank() ? Optional.empty() : Optional.of(view.item);
    }

    synchronized Optional<String> teraType(String pnx) {
        PokemonView view = activeView(pnx);
        return view == null || view.teraType.isBlank() ? Optional.empty() : Optional.of(view.teraType);
    }

    /**
     * Answers per side, not per slot: it is true once any Pokémon on the side of pnx has
     * terastallized.
     */
    synchronized boolean teraUsed(String pnx) {
        return terastallizedSides.contains(normalizeSide(pnx));
    }

    synchronized Optional<String> lastMove(String pnx) {
        PokemonView view = activeView(pnx);
        return view == null || view.lastMove.isBlank() ? Optional.empty() : Optional.of(view.lastMove);
    }

    synchronized int protectStreak(String pnx) {
        PokemonView view = activeView(pnx);
        return view == null ? 0 : view.protectStreak;
    }

    synchronized int turnsActive(String pnx) {
        PokemonView view = activeView(pnx);
        return view == null ? 0 : view.turnsActive;
    }

    /**
     * NaN when the slot is empty or no HP value has been parsed for its occupant yet.
     */
    synchronized double healthFraction(String pnx) {
        PokemonView view = activeView(pnx);
        return view == null ? Double.NaN : view.healthFraction;
    }

    synchronized Optional<PublicRosterEntry> publicActive(String pnx) {
        PokemonView view = activeView(pnx);
        return view == null || view.species.isBlank()
                ? Optional.empty()
                : Optional.of(new PublicRosterEntry(view.species, view.level));
    }

    synchronized boolean hasVolatile(String pnx, String effect) {
        PokemonView view = activeView(pnx);
        return view != null && view.volatiles.contains(BattleEffectId.of(effect));
    }

    /**
     * Returns false for a null effect; the String overload above passes its argument straight to
     * BattleEffectId.of.
     */
    synchronized boolean hasVolatile(String pnx, BattleEffect effect) {
        PokemonView view = activeView(pnx);
        return view != null && effect != null && view.volatiles.contains(BattleEffectId.of(effect));
    }

    synchronized boolean fieldActive(String condition) {
        return fieldConditions.contains(BattleEffectId.of(condition));
    }

    synchronized boolean fieldActive(BattleEffect condition) {
        return condition != null && fieldConditions.contains(BattleEffectId.of(condition));
    }

    synchronized boolean sideActive(String raw, String condition) {
        return sideConditions.getOrDefault(normalizeSide(raw), Set.of()).contains(BattleEffectId.of(condition));
    }

    synchronized boolean sideActive(String raw, BattleEffect condition) {
        return condition != null
                && sideConditions.getOrDefault(normalizeSide(raw), Set.of()).contains(BattleEffectId.of(condition));
    }

    synchronized BattleStatus knownStatus(String pnx) {
        PokemonView view = activeView(pnx);
        return view == null ? BattleStatus.NONE : view.status;
    }

    /**
     * With a declared roster, the result is its size minus recorded faints, never below 0 (6
     * declared, 2 fainted gives 4). Without "poke" lines it counts the side's known views that
     * have not fainted.
     */
    synchronized int remaining(String raw) {
        String side = normalizeSide(raw);
        int declared = rosterSizes.getOrDefault(side, 0);
        if (declared > 0) {
            return Math.max(0, declared - faintedBySide.getOrDefault(side, 0));
        }
        return (int) pokemonByIdentity.values().stream()
                .filter(view -> side.equals(view.side))
                .filter(view -> !view.fainted)
                .count();
    }

    /**
     * Returns the declared roster entries not matched by a faint or by a Pokémon now in a slot,
     * matching by species and using one match per entry in roster order. Example: roster [pikachu,
     * pikachu, eevee], one pikachu fainted and eevee active gives counts {pikachu:1, eevee:1}; the
     * first pikachu and eevee are skipped and the second pikachu is returned.
     */
    synchronized List<PublicRosterEntry> publicReserves(String raw) {
        String side = normalizeSide(raw);
        List<PublicRosterEntry> declared = rosterBySide.getOrDefault(side, List.of());
        if (declared.isEmpty()) {
            return List.of();
        }
        Map<String, Integer> usedFaintedFirst = new LinkedHashMap<>();
        faintedSpeciesBySide.getOrDefault(side, Map.of()).forEach(
                (species, count) -> usedFaintedFirst.merge(species, count, Integer::sum));
        for (PokemonView view : pokemonByIdentity.values()) {
            // Only views now holding a slot count; switchIn clears activePnx on a displaced
            // Pokémon, so benched ones stay in reserve.
            if (side.equals(view.side) && !view.fainted && !view.activePnx.isBlank() && !view.rosterSpecies.isBlank()) {
                usedFaintedFirst.merge(view.rosterSpecies, 1, Integer::sum);
            }
        }
        List<PublicRosterEntry> reserves = new ArrayList<>();
        for (PublicRosterEntry entry : declared) {
            int count = usedFaintedFirst.getOrDefault(entry.species(), 0);
            if (count > 0) {
                usedFaintedFirst.put(entry.species(), count - 1);
            } else {
                reserves.add(entry);
            }
        }
        return List.copyOf(reserves);
    }

    /**
     * Only Pokémon now mapped to a slot are included, and everything is copied into immutable
     * collections that do not keep insertion order.
     */
    synchronized Snapshot snapshot() {
        Map<String, PokemonSnapshot> active = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : activeIdentityByPnx.entrySet()) {
            PokemonView view = pokemonByIdentity.get(entry.getValue());
            if (view != null) {
                active.put(entry.getKey(), view.snapshot());
            }
        }
        Map<String, Set<String>> sides = new LinkedHashMap<>();
        sideConditions.forEach((side, conditions) -> sides.put(side, effectNames(conditions)));
        return new Snapshot(turn, Map.copyOf(active), effectNames(fieldConditions), Map.copyOf(sides));
    }

    private void ingest(String raw) {
        if (raw == null || raw.isBlank()) {
            return;
        }
        // A single message may hold several protocol lines split by any line break.
        for (String line : raw.split("\\R")) {
            ingestLine(line.trim());
        }
    }

    private void ingestLine(String line) {
        if (!line.startsWith("|") || line.length() < 2) {
            return;
        }
        // The -1 limit keeps trailing empty fields, so the positions of arguments stay fixed.
        String[] parts = line.split("\\|", -1);
        if (parts.length < 2) {
            return;
        }
        String command = parts[1].toLowerCase(Locale.ROOT);
        List<String> args = new ArrayList<>(Math.max(0, parts.length - 2));
        for (int index = 2; index < parts.length; index++) {
            // Bracketed tag fields are dropped, which shifts any later fields left in args.
            if (!parts[index].startsWith("[")) {
                args.add(parts[index]);
            }
        }
        switch (command) {
            // A non-numeric turn falls back to the current turn, which beginTurn then treats as no
            // change.
            case "turn" -> beginTurn(integer(argument(args, 0), turn));
            case "poke" -> registerRoster(args);
            case "switch", "drag", "replace" -> switchIn(args);
            case "detailschange" -> detailsChange(args);
            case "move" -> move(args);
            case "-weather" -> replaceFieldCategory(args, "weather");
            case "-fieldstart" -> addField(argument(args, 0));
            case "-fieldend" -> removeField(argument(args, 0));
            case "-sidestart" -> addSide(args);
            case "-sideend" -> removeSide(args);
            case "-start" -> addVolatile(args);
            case "-end" -> removeVolatile(args);
            case "-ability" -> reveal(args, Reveal.ABILITY);
            case "-item" -> reveal(args, Reveal.ITEM);
            case "-enditem" -> consumeItem(args);
            case "-terastallize" -> reveal(args, Reveal.TERA);
            case "-status" -> reveal(args, Reveal.STATUS);
            case "-curestatus" -> cureStatus(args);
            case "-damage", "-heal", "-sethp" -> health(args);
            case "faint" -> faint(args);
            default -> {
                // Other protocol messages are ignored.
            }
        }
    }

    /**
     * The turn never goes back. On a real advance, each non-fainted active Pokémon gains the
     * elapsed turns, and its protect streak is reset unless it moved in the turn just before.
     * Going from turn 4 to 5, lastMoveTurn 4 keeps the streak and lastMoveTurn 3 resets it.
     */
    private void beginTurn(int nextTurn) {
        if (nextTurn <= turn) {
            turn = Math.max(turn, nextTurn);
            return;
        }
        int elapsed = Math.max(1, nextTurn - turn);
        turn = nextTurn;
        for (Map.Entry<String, String> entry : activeIdentityByPnx.entrySet()) {
            PokemonView view = pokemonByIdentity.get(entry.getValue());
            if (view != null && !view.fainted) {
                view.turnsActive += elapsed;
                if (view.lastMoveTurn < nextTurn - 1) {
                    view.protectStreak = 0;
                }
            }
        }
    }

    /**
     * Args are reference, details and HP. Per-stint state (turns active, streak, last move,
     * volatiles) is reset, while known moves, ability, item and status carry over from earlier
     * stints. If the HP argument cannot be parsed, the previous health is kept.
     */
    private void switchIn(List<String> args) {
        String pnx = pnx(argument(args, 0));
        if (pnx.isBlank()) {
            return;
        }
        String baseIdentity = identity(argument(args, 0), argument(args, 1));
        String identity = switchIdentity(baseIdentity, pnx);
        // The Pokémon pushed out of this slot loses its activePnx, so it counts as benched from
        // then on.
        String previousIdentity = activeIdentityByPnx.put(pnx, identity);
        if (previousIdentity != null && !previousIdentity.equals(identity)) {
            PokemonView previous = pokemonByIdentity.get(previousIdentity);
            if (previous != null) {
                previous.activePnx = "";
            }
        }
        PokemonView view = pokemonByIdentity.computeIfAbsent(identity, PokemonView::new);
        view.side = normalizeSide(pnx);
        view.species = publicSpecies(argument(args, 1));
        // rosterSpecies is fixed at the first switch-in, so later species changes do not break
        // matching against roster and faint counts.
        if (view.rosterSpecies.isBlank()) {
            view.rosterSpecies = view.species;
        }
        view.level = publicLevel(argument(args, 1));
        view.activePnx = pnx;
        view.fainted = false;
        view.turnsActive = 0;
        view.protectStreak = 0;
        view.lastMove = "";
        view.lastMoveTurn = Integer.MIN_VALUE;
        view.volatiles.clear();
        view.healthFraction = parseHealth(argument(args, 2), view.healthFraction);
    }

    /**
     * Species is replaced only when the new details parse to a non-blank name, but level is always
     * re-read and falls back to 100 when the details give none.
     */
    private void detailsChange(List<String> args) {
        PokemonView view = viewFromReference(argument(args, 0));
        if (view == null) {
            return;
        }
        String details = argument(args, 1);
        String species = publicSpecies(details);
        if (!species.isBlank()) {
            view.species = species;
        }
        view.level = publicLevel(details);
    }

    /**
     * Keeps two Pokémon that share side, label and species apart. The base key is reused if it is
     * unknown, already in this slot, or benched and alive. Otherwise "#2" through "#12" are tried
     * in order, and after that every further one shares "#overflow". Example: if the base is
     * fainted, base#2 is checked next.
     */
    private String switchIdentity(String baseIdentity, String pnx) {
        if (availableForSwitch(pokemonByIdentity.get(baseIdentity), pnx)) {
            return baseIdentity;
        }
        for (int occurrence = 2; occurrence <= 12; occurrence++) {
            String candidate = baseIdentity + "#" + occurrence;
            if (availableForSwitch(pokemonByIdentity.get(candidate), pnx)) {
                return candidate;
            }
        }
        return baseIdentity + "#overflow";
    }

    private static boolean availableForSwitch(PokemonView view, String pnx) {
        return view == null || pnx.equals(view.activePnx) || (!view.fainted && view.activePnx.isBlank());
    }

    /**
     * Each "poke" line counts toward the side's size even when its species is blank.
     */
    private void registerRoster(List<String> args) {
        String side = normalizeSide(argument(args, 0));
        if (!side.isBlank()) {
            rosterSizes.merge(side, 1, Integer::sum);
            String details = argument(args, 1);
            String species = publicSpecies(details);
            if (!species.isBlank()) {
                rosterBySide.computeIfAbsent(side, ignored -> new ArrayList<>())
                        .add(new PublicRosterEntry(species, publicLevel(details)));
            }
        }
    }

    /**
     * Protection streak: it increments only when this move and the previous one are both
     * protection moves and the previous came exactly one turn earlier. Any other protection move
     * starts the streak at 1, and a non-protection move sets it to 0. Protect on turn 4 (streak 1)
     * then Protect on turn 5 gives 2.
     */
    private void move(List<String> args) {
        PokemonView view = viewFromReference(argument(args, 0));
        if (view == null) {
            return;
        }
        String move = normalize(argument(args, 1));
        if (move.isBlank()) {
            return;
        }
        view.knownMoves.add(move);
        boolean consecutive = MoveKnowledge.protection(move)
                && MoveKnowledge.protection(view.lastMove)
                && view.lastMoveTurn == turn - 1;
        view.protectStreak = MoveKnowledge.protection(move) ? (consecutive ? view.protectStreak + 1 : 1) : 0;
        view.lastMove = move;
        view.lastMoveTurn = turn;
    }

    /**
     * Removes every field id that begins with the category, then stores category plus the
     * normalized value unless the value is blank or "none", so only one entry of the category is
     * kept at a time.
     */
    private void replaceFieldCategory(List<String> args, String category) {
        fieldConditions.removeIf(id -> id.showdownId().startsWith(category));
        String value = normalize(argument(args, 0));
        if (!value.isBlank() && !"none".equals(value)) {
            fieldConditions.add(BattleEffectId.of(category + value));
        }
    }

    private void addField(String raw) {
        // normalizeEffect drops any prefix up to a colon before normalizing.
        String key = normalizeEffect(raw);
        if (!key.isBlank()) {
            fieldConditions.add(BattleEffectId.of(key));
        }
    }

    private void removeField(String raw) {
        fieldConditions.remove(BattleEffectId.of(normalizeEffect(raw)));
    }

    private void addSide(List<String> args) {
        String side = normalizeSide(argument(args, 0));
        String effect = normalizeEffect(argument(args, 1));
        if (!side.isBlank() && !effect.isBlank()) {
            sideConditions.computeIfAbsent(side, ignored -> new LinkedHashSet<>()).add(BattleEffectId.of(effect));
        }
    }

    /**
     * A side with no recorded conditions is left untouched.
     */
    private void removeSide(List<String> args) {
        String side = normalizeSide(argument(args, 0));
        Set<BattleEffectId> conditions = sideConditions.get(side);
        if (conditions != null) {
            conditions.remove(BattleEffectId.of(normalizeEffect(argument(args, 1))));
        }
    }

    private void addVolatile(List<String> args) {
        PokemonView view = viewFromReference(argument(args, 0));
        if (view != null) {
            view.volatiles.add(BattleEffectId.of(normalizeEffect(argument(args, 1))));
        }
    }

    private void removeVolatile(List<String> args) {
        PokemonView view = viewFromReference(argument(args, 0));
        if (view != null) {
            view.volatiles.remove(BattleEffectId.of(normalizeEffect(argument(args, 1))));
        }
    }

    /**
     * The value has any colon prefix stripped and is normalized. An item reveal clears the
     * consumed flag, tera also marks the Pokémon's side as having used it, and status keeps both
     * the raw id and the mapped enum.
     */
    private void reveal(List<String> args, Reveal reveal) {
        PokemonView view = viewFromReference(argument(args, 0));
        if (view == null) {
            return;
        }
        String value = normalizeEffect(argument(args, 1));
        switch (reveal) {
            case ABILITY -> view.ability = value;
            case ITEM -> {
                view.item = value;
                view.itemConsumed = false;
            }
            case TERA -> {
                view.teraType = value;
                if (!view.side.isBlank()) {
                    terastallizedSides.add(view.side);
                }
            }
            case STATUS -> {
                view.statusId = value;
                view.status = BattleStatus.fromShowdown(value);
            }
        }
    }

    /**
     * Keeps the previously known item name when the message names none, and marks the item
     * consumed either way.
     */
    private void consumeItem(List<String> args) {
        PokemonView view = viewFromReference(argument(args, 0));
        if (view != null) {
            String item = normalizeEffect(argument(args, 1));
            if (!item.isBlank()) {
                view.item = item;
            }
            view.itemConsumed = true;
        }
    }

    private void cureStatus(List<String> args) {
        PokemonView view = viewFromReference(argument(args, 0));
        if (view != null) {
            view.statusId = "";
            view.status = BattleStatus.NONE;
        }
    }

    private void health(List<String> args) {
        PokemonView view = viewFromReference(argument(args, 0));
        if (view != null) {
            view.healthFraction = parseHealth(argument(args, 1), view.healthFraction);
        }
    }

    /**
     * Faint tallies change only on a view's first faint, so a repeated faint line is not counted
     * twice. The view keeps its slot mapping.
     */
    private void faint(List<String> args) {
        PokemonView view = viewFromReference(argument(args, 0));
        if (view != null) {
            if (!view.fainted) {
                faintedBySide.merge(view.side, 1, Integer::sum);
                if (!view.rosterSpecies.isBlank()) {
                    faintedSpeciesBySide.computeIfAbsent(view.side, ignored -> new LinkedHashMap<>())
                            .merge(view.rosterSpecies, 1, Integer::sum);
                }
            }
            view.fainted = true;
            view.healthFraction = 0;
            view.volatiles.clear();
        }
    }

    /**
     * Resolves by slot alone: the name part of the reference is ignored once the slot has an
     * occupant. For a slot never seen before, it creates and binds a view whose identity is built
     * with empty details.
     */
    private PokemonView viewFromReference(String reference) {
        String pnx = pnx(reference);
        if (pnx.isBlank()) {
            return null;
        }
        String identity = activeIdentityByPnx.get(pnx);
        if (identity == null) {
            identity = identity(reference, "");
            activeIdentityByPnx.put(pnx, identity);
            PokemonView view = pokemonByIdentity.computeIfAbsent(identity, PokemonView::new);
            view.side = normalizeSide(pnx);
            view.activePnx = pnx;
            return view;
        }
        return pokemonByIdentity.get(identity);
    }

    /**
     * Query-side lookup: unlike viewFromReference, it never creates a view or a mapping.
     */
    private PokemonView activeView(String pnx) {
        String identity = activeIdentityByPnx.get(normalizePnx(pnx));
        return identity == null ? null : pokemonByIdentity.get(identity);
    }

    /**
     * Also resets consumedMessages and turn, so the next sync reprocesses the whole list.
     */
    private void clear() {
        pokemonByIdentity.clear();
        activeIdentityByPnx.clear();
        fieldConditions.clear();
        sideConditions.clear();
        rosterSizes.clear();
        rosterBySide.clear();
        faintedSpeciesBySide.clear();
        faintedBySide.clear();
        terastallizedSides.clear();
        consumedMessages = 0;
        turn = 0;
    }

    private static String argument(List<String> args, int index) {
        return index >= 0 && index < args.size() ? args.get(index) : "";
    }

    /**
     * Catches RuntimeException, so null input (an exception from trim) and non-numeric text both
     * give the fallback.
     */
    private static int integer(String raw, int fallback) {
        try {
            return Integer.parseInt(raw.trim());
        } catch (RuntimeException exception) {
            return fallback;
        }
    }

    /**
     * Reads only the first space-separated token. "45%" gives 0.45, and "120/240" gives 0.5,
     * clamped to 0..1. A maximum of 0 or less, or any unparseable form, gives the fallback, and a
     * bare "0" gives 0.
     */
    private static double parseHealth(String raw, double fallback) {
        String value = raw == null ? "" : raw.trim().split(" ", 2)[0];
        if (value.endsWith("%")) {
            try {
                return Double.parseDouble(value.substring(0, value.length() - 1)) / 100.0D;
            } catch (NumberFormatException exception) {
                return fallback;
            }
        }
        int slash = value.indexOf('/');
        if (slash > 0 && slash < value.length() - 1) {
            try {
                double current = Double.parseDouble(value.substring(0, slash));
                double maximum = Double.parseDouble(value.substring(slash + 1));
                return maximum <= 0 ? fallback : Math.max(0, Math.min(1, current / maximum));
            } catch (NumberFormatException exception) {
                return fallback;
            }
        }
        return "0".equals(value) ? 0 : fallback;
    }

    /**
     * The label is the lowercased text after the reference's colon, or else the normalized
     * details, or else the slot id. For example, "p1a: Sparky" with "Pikachu, L50" becomes
     * normalizeSide("p1a: Sparky") + "|sparky|" + the normalized species.
     */
    private static String identity(String reference, String details) {
        String refValue = reference == null ? "" : reference.trim();
        int colon = refValue.indexOf(':');
        String labels = colon >= 0 ? refValue.substring(colon + 1).trim() : "";
        if (labels.isBlank()) {
            labels = normalize(details);
        }
        if (labels.isBlank()) {
            labels = normalizePnx(reference);
        }
        String species = publicSpecies(details);
        return normalizeSide(reference) + "|" + labels.toLowerCase(Locale.ROOT) + "|" + species;
    }

    /**
     * The species is the first comma-separated field of the details.
     */
    private static String publicSpecies(String details) {
        return normalize((details == null ? "" : details).split(",", 2)[0]);
    }

    /**
     * The first field matching "l" plus digits after lowercasing sets the level, so "Pikachu, L50,
     * F" gives 50. The level is 100 when no field matches.
     */
    private static int publicLevel(String details) {
        if (details == null || details.isBlank()) {
            return 100;
        }
        for (String part : details.split(",")) {
            String value = part.trim().toLowerCase(Locale.ROOT);
            if (value.matches("l\\d+")) {
                return integer(value.substring(1), 100);
            }
        }
        return 100;
    }

    /**
     * Takes the lowercased text before any colon and passes it to BattleSlotId for normalization.
     */
    private static String pnx(String reference) {
        String value = reference == null ? "" : reference.trim().toLowerCase(Locale.ROOT);
        int colon = value.indexOf(':');
        return normalizePnx(colon >= 0 ? value.substring(0, colon) : value);
    }

    private static String normalizePnx(String value) {
        return BattleSlotId.valueOf(value);
    }

    private static String normalizeSide(String reference) {
        return BattleSlotId.sideOf(reference);
    }

    private static String normalizeEffect(String raw) {
        String value = raw == null ? "" : raw.trim();
        int colon = value.indexOf(':');
        if (colon >= 0) {
            value = value.substring(colon + 1);
        }
        return normalize(value);
    }

    private static String normalize(String value) {
        return RuleIds.showdown(value);
    }

    /**
     * Returns an immutable set that does not keep insertion order.
     */
    private static Set<String> effectNames(Set<BattleEffectId> effects) {
        Set<String> names = new LinkedHashSet<>();
        effects.forEach(effect -> names.add(effect.showdownId()));
        return Set.copyOf(names);
    }

    enum Reveal { ABILITY, ITEM, TERA, STATUS }

    record Snapshot(
            int turn,
            Map<String, PokemonSnapshot> activePokemon,
            Set<String> fieldConditions,
            Map<String, Set<String>> sideConditions
    ) {
    }

    record PublicRosterEntry(String species, int level) {
    }

    /**
     * status carries the raw status id, not the BattleStatus enum.
     */
    record PokemonSnapshot(
            String identity,
            String pnx,
            Set<String> knownMoves,
            String ability,
            String item,
            boolean itemConsumed,
            String teraType,
            String status,
            Set<String> volatiles,
            String lastMove,
            int protectStreak,
            int turnsActive,
            double healthFraction,
            boolean fainted
    ) {
    }

    /**
     * Mutable per-Pokémon record, read and written only through the outer instance while it holds
     * its lock.
     */
    private static final class PokemonView {
        private final String identity;
        private final Set<String> knownMoves = new LinkedHashSet<>();
        private final Set<BattleEffectId> volatiles = new LinkedHashSet<>();
        private String activePnx = "";
        private String side = "";
        private String species = "";
        private String rosterSpecies = "";
        private String ability = "";
        private String item = "";
        private boolean itemConsumed;
        private String teraType = "";
        private BattleStatus status = BattleStatus.NONE;
        private String statusId = "";
        private String lastMove = "";
        /**
         * Integer.MIN_VALUE marks "has not moved this stint", so it never equals turn - 1 and
         * beginTurn always resets the streak.
         */
        private int lastMoveTurn = Integer.MIN_VALUE;
        private int protectStreak;
        private int turnsActive;
        private int level = 100;
        private double healthFraction = Double.NaN;
        private boolean fainted;

        private PokemonView(String identity) {
            this.identity = Objects.requireNonNull(identity);
        }

        /**
         * Copies both sets so the snapshot stays fixed while the view keeps changing.
         */
        private PokemonSnapshot snapshot() {
            return new PokemonSnapshot(
                    identity,
                    activePnx,
                    Set.copyOf(knownMoves),
                    ability,
                    item,
                    itemConsumed,
                    teraType,
                    statusId,
                    effectNames(volatiles),
                    lastMove,
                    protectStreak,
                    turnsActive,
                    healthFraction,
                    fainted
            );
        }
    }
}
