/*
 * Builds a debug report on the enemy-side Pokemon of the battle the command sender is in, sends it
 * as styled chat lines and writes the same data to the server log. Every entry point starts with
 * battleView, which finds the player's battle, walks each actor on the opposite side and numbers
 * their Pokemon into Enemy records with a selector string. The three show variants differ only in
 * which of those enemies they pass on. show looks up the battle's handicap settings, logs the
 * whole report, then sends the chat version; showPokemon and logPokemon render the same
 * per-Pokemon fields for chat and log. Tab completion uses the same battleView numbering, so
 * suggested selectors match the ones showSelected accepts.
 */
package com.dorribex.cobblecoop.core;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.core.model.HandicapSettings;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;

final class BattleDebugInfo {
    /**
     * Fixed order for the IV and EV columns, so a string such as 31/31/31/31/31/31 always reads
     * HP, Attack, Defence, Sp. Atk, Sp. Def, Speed.
     */
    private static final Stats[] STAT_ORDER = {
            Stats.HP,
            Stats.ATTACK,
            Stats.DEFENCE,
            Stats.SPECIAL_ATTACK,
            Stats.SPECIAL_DEFENCE,
            Stats.SPEED
    };

    private BattleDebugInfo() {}

    /**
     * Reports only enemies that currently hold an active slot; if none do, show still replies with
     * a "No active enemy Pokemon" line and returns 1.
     */
    static int showCurrent(CommandSourceStack src) {
        BattleView view = battleView(src, true);
        if (view == null) {
            return 0;
        }
        return show(
                src.getPlayer(),
                view,
                view.enemies().stream().filter(Enemy::active).toList(),
                "CURRENT");
    }

    static int showAll(CommandSourceStack src) {
        BattleView view = battleView(src, true);
        return view == null ? 0 : show(src.getPlayer(), view, view.enemies(), "ALL");
    }

    /**
     * The selector is matched case-insensitively against the numbering built on this call, so
     * "3_PIKACHU" finds "3_pikachu". Numbers are reassigned on every call, so a selector names
     * whatever Pokemon holds that position now.
     */
    static int showSelected(CommandSourceStack src, String selector) {
        BattleView view = battleView(src, true);
        if (view == null) {
            return 0;
        }
        Enemy selected = view.enemies().stream()
                .filter(enemy -> enemy.selector().equalsIgnoreCase(selector))
                .findFirst()
                .orElse(null);
        if (selected == null) {
            src.sendFailure(Component.literal("Unknown enemy Pokemon. Use tab completion."));
            return 0;
        }
        return show(src.getPlayer(), view, List.of(selected), selected.selector());
    }

    static CompletableFuture<Suggestions> suggestEnemyPokemon(
            CommandContext<CommandSourceStack> ctx,
            SuggestionsBuilder builder
    ) {
        // Failure messages are turned off here so typing the command does not send "No active
        // battle." to the player on each keystroke.
        BattleView view = battleView(ctx.getSource(), false);
        if (view == null) {
            return builder.buildFuture();
        }
        // Matching is a lowercase prefix test; an empty input suggests every enemy, shown with its
        // display name and its trainer's name as the tooltip.
        String typed = builder.getRemainingLowerCase();
        for (Enemy enemy : view.enemies()) {
            if (enemy.selector().toLowerCase(Locale.ROOT).startsWith(typed)) {
                builder.suggest(
                        enemy.selector(),
                        Component.literal(enemy.pokemon().getEffectedPokemon()
                                .getDisplayName(false).getString()
                                + " - " + enemy.actor().getName().getString()));
            }
        }
        return builder.buildFuture();
    }

    /**
     * The log is written before any chat line is sent. The result is 1 whenever a battle was
     * found, even when no Pokemon are listed.
     */
    private static int show(
            ServerPlayer player,
            BattleView view,
            List<Enemy> visible,
            String selection
    ) {
        // When no settings are found for this battle the result is null: the options block is
        // skipped in chat and the log records that settings are unavailable.
        HandicapSettings settings = CoopSessionManager.debugBattleHandicaps(view.battle().getBattleId());
        logReport(view, visible, selection, settings);

        send(player,
                Component.literal("[CobbleCoop] ")
                        .setStyle(textStyle(ChatFormatting.AQUA, true))
                        .append(Component.literal("Showing Information from Pokemon:")
                                .setStyle(textStyle(ChatFormatting.WHITE, false))));
        send(player, bullet("Battle", "Turn " + view.battle().getTurn()
                + " | " + selectionText(selection)
                + " | Showing " + visible.size() + " Pokemon"));
        if (settings != null) {
            showRequestedSettings(player, settings);
        }
        if (visible.isEmpty()) {
            send(player, bullet("Result", "No active enemy Pokemon."));
            return 1;
        }
        // Each Pokemon produces a header line plus six bullet lines, in the same field order as
        // logPokemon.
        for (Enemy enemy : visible) {
            showPokemon(player, enemy);
        }
        send(player, Component.literal("This report was also written to logs/latest.log.")
                .withStyle(ChatFormatting.GRAY));
        return 1;
    }

    private static void showRequestedSettings(ServerPlayer player, HandicapSettings settings) {
        send(player, heading("Options used:"));
        send(player, bullet("AI", readable(settings.aiDifficulty().name()), ChatFormatting.AQUA));
        send(player, bullet("Pokemon", pokemonOption(settings.trainerPokemonRandomizer().name()), ChatFormatting.WHITE));
        send(player, bullet("Moves", moveOption(settings.trainerMoveRandomizer().name()), ChatFormatting.YELLOW));
        send(player, bullet("Ability", abilityOption(settings.trainerAbilityRandomizer().name()), ChatFormatting.GREEN));
        send(player, bullet("Item", readable(settings.trainerItemRandomizer().name()), ChatFormatting.GOLD));
        // IVs turn green for any mode other than OFF; EVs turn red only for ILLEGAL.
        send(player, bullet("IVs", ivOption(settings.trainerIvMode().name()),
                settings.trainerIvMode() == HandicapSettings.TrainerIvMode.OFF
                        ? ChatFormatting.AQUA : ChatFormatting.GREEN));
        send(player, bullet("EVs", evOption(settings.trainerEvMode().name()),
                settings.trainerEvMode() == HandicapSettings.TrainerEvMode.ILLEGAL
                        ? ChatFormatting.RED : ChatFormatting.GREEN));
    }

    private static void showPokemon(ServerPlayer player, Enemy enemy) {
        BattlePokemon battlePokemon = enemy.pokemon();
        Pokemon pokemon = battlePokemon.getEffectedPokemon();
        // activeSlot gives null for a benched Pokemon, and battleState then reports WAITING unless
        // the Pokemon is removed or fainted.
        DisplayValue state = battleState(battlePokemon, activeSlot(enemy.actor(), battlePokemon));

        send(player, Component.literal("Pokemon: ")
                .setStyle(textStyle(ChatFormatting.GOLD, false))
                .append(pokemon.getDisplayName(false).copy()
                        .setStyle(textStyle(ChatFormatting.WHITE, false)))
                .append(Component.literal(" [" + state.text() + "]")
                        .setStyle(textStyle(state.color(), false))));
        send(player, bullet("Trainer", enemy.actor().getName().getString()
                + " (Level " + pokemon.getLevel() + ")"));
        send(player, bullet("Pokemon", pokemon.getSpecies().getName() + formSuffix(pokemon), ChatFormatting.AQUA));
        send(player, bullet("Ability", pokemon.getAbility().getName()
                + (pokemon.getAbility().getForced() ? " (random)" : ""), ChatFormatting.GREEN));
        // 186 is six stats at 31, so green marks an all-31 spread and any lower total stays aqua.
        send(player, bullet("IVs", statNumbers(pokemon, true),
                pokemon.getIvs().total() == 186 ? ChatFormatting.GREEN : ChatFormatting.AQUA));
        // The EV colour uses IllegalTrainerEvBattlePatch.displayedTotal rather than a sum of the
        // listed numbers. Above 510, the standard legal EV total, it shows red, exactly 510 green,
        // and anything lower aqua.
        int totalEvs = IllegalTrainerEvBattlePatch.displayedTotal(pokemon);
        send(player, bullet("EVs", statNumbers(pokemon, false),
                totalEvs > 510 ? ChatFormatting.RED
                        : totalEvs == 510 ? ChatFormatting.GREEN : ChatFormatting.AQUA));
        send(player, bullet("Moves", moveNames(pokemon), ChatFormatting.YELLOW));
    }

    /**
     * Writes the same data as the chat report to the server log, one block per Pokemon, between a
     * header line and an end marker that share the [CC-Debug-Report] prefix.
     */
    private static void logReport(
            BattleView view,
            List<Enemy> visible,
            String selection,
            HandicapSettings settings
    ) {
        CobbleCoop.LOGGER.info(
                "[CC-Debug-Report] Pokemon check | turn {} | {} | showing {} Pokemon",
                view.battle().getTurn(),
                selectionText(selection),
                visible.size());
        if (settings == null) {
            CobbleCoop.LOGGER.info("[CC-Debug-Report] Requested settings are unavailable.");
        } else {
            CobbleCoop.LOGGER.info(
                    """
                    [CC-Debug-Report] OPTIONS USED
                      - AI: {}
                      - Pokemon: {}
                      - Moves: {}
                      - Ability: {}
                      - Item: {}
                      - IVs: {}
                      - EVs: {}""",
                    readable(settings.aiDifficulty().name()),
                    pokemonOption(settings.trainerPokemonRandomizer().name()),
                    moveOption(settings.trainerMoveRandomizer().name()),
                    abilityOption(settings.trainerAbilityRandomizer().name()),
                    readable(settings.trainerItemRandomizer().name()),
                    ivOption(settings.trainerIvMode().name()),
                    evOption(settings.trainerEvMode().name()));
        }
        for (Enemy enemy : visible) {
            logPokemon(enemy);
        }
        CobbleCoop.LOGGER.info("[CC-Debug-Report] End of Pokemon check.");
    }

    private static void logPokemon(Enemy enemy) {
        BattlePokemon battlePokemon = enemy.pokemon();
        Pokemon pokemon = battlePokemon.getEffectedPokemon();
        DisplayValue state = battleState(battlePokemon, activeSlot(enemy.actor(), battlePokemon));
        // Unlike the chat header, the log names each Pokemon by its selector (for example
        // "2_eevee"), which ties log entries to the argument accepted by showSelected.
        CobbleCoop.LOGGER.info(
                """
                [CC-Debug-Report] POKEMON: {} [{}]
                  - Trainer: {} (Level {})
                  - Pokemon: {}{}
                  - Ability: {}{}
                  - IVs: {}
                  - EVs: {}
                  - Moves: {}""",
                enemy.selector(),
                state.text(),
                enemy.actor().getName().getString(),
                pokemon.getLevel(),
                pokemon.getSpecies().getName(), formSuffix(pokemon),
                pokemon.getAbility().getName(),
                pokemon.getAbility().getForced() ? " (random)" : "",
                statNumbers(pokemon, true),
                statNumbers(pokemon, false),
                moveNames(pokemon));
    }

    /**
     * Returns null after an optional failure message when the source is not a player, when the
     * player is not in a registered battle, or when their actor or its side cannot be resolved.
     */
    private static BattleView battleView(CommandSourceStack source, boolean reportFailure) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            if (reportFailure) {
                source.sendFailure(Component.literal("Players only."));
            }
            return null;
        }
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(player);
        BattleActor ally = battle == null ? null : battle.getActor(player);
        if (battle == null || ally == null || ally.getSide() == null) {
            if (reportFailure) {
                source.sendFailure(Component.literal("No active battle."));
            }
            return null;
        }
        BattleSide enemySide = ally.getSide().getOppositeSide();
        List<Enemy> enemies = new ArrayList<>();
        // The index keeps counting across all actors on the enemy side and starts at 1: two
        // trainers with two Pokemon each give selectors 1 to 4, not 1, 2, 1, 2.
        int index = 0;
        for (BattleActor actor : enemySide.getActors()) {
            for (BattlePokemon pokemon : actor.getPokemonList()) {
                index++;
                enemies.add(new Enemy(actor, pokemon, selector(index, pokemon)));
            }
        }
        // List.copyOf gives an unmodifiable snapshot, so later changes to the battle's lists do
        // not alter this view.
        return new BattleView(battle, List.copyOf(enemies));
    }

    /**
     * Builds the selector from the running index and the species resource path, lowercased, with
     * each run of characters other than a-z, 0-9 and underscore collapsed into one underscore.
     * Index 5 with path "ho-oh" gives "5_ho_oh". The leading number keeps two Pokemon of the same
     * species distinct.
     */
    private static String selector(int index, BattlePokemon pokemon) {
        return index + "_" + pokemon.getEffectedPokemon().getSpecies()
                .getResourceIdentifier().getPath()
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_]+", "_");
    }

    /**
     * Compares by reference, so only the exact BattlePokemon instance held in an active slot
     * matches; null means the Pokemon is not currently in a slot.
     */
    private static ActiveBattlePokemon activeSlot(BattleActor actor, BattlePokemon pokemon) {
        for (ActiveBattlePokemon active : actor.getActivePokemon()) {
            if (active.getBattlePokemon() == pokemon) {
                return active;
            }
        }
        return null;
    }

    private static MutableComponent heading(String text) {
        return Component.literal(text).setStyle(textStyle(ChatFormatting.GRAY, false));
    }

    private static MutableComponent bullet(String label, String value) {
        return bullet(label, value, ChatFormatting.WHITE);
    }

    private static MutableComponent bullet(
            String label,
            String value,
            ChatFormatting valueColor
    ) {
        return Component.literal("- " + label + ": ")
                .setStyle(textStyle(ChatFormatting.GOLD, false))
                .append(Component.literal(value).setStyle(textStyle(valueColor, false)));
    }

    private static Style textStyle(ChatFormatting color, boolean bold) {
        return Style.EMPTY.withColor(color).withBold(bold);
    }

    /**
     * The flag picks IVs (true) or EVs (false); getOrDefault supplies the default value for a stat
     * that has none stored.
     */
    private static String statNumbers(Pokemon pokemon, boolean ivs) {
        StringJoiner values = new StringJoiner("/");
        for (Stats stat : STAT_ORDER) {
            values.add(Integer.toString(ivs
                    ? pokemon.getIvs().getOrDefault(stat)
                    : pokemon.getEvs().getOrDefault(stat)));
        }
        return values.toString();
    }

    private static String moveNames(Pokemon pokemon) {
        StringJoiner joiner = new StringJoiner(" / ");
        pokemon.getMoveSet().forEach(move -> joiner.add(move.getName()));
        // An empty move set yields "None" rather than an empty string.
        return joiner.length() == 0 ? "None" : joiner.toString();
    }

    /**
     * Form names that are null, blank, "base", "normal" or "standard" (ignoring case) are hidden;
     * any other form is appended as " (Name)".
     */
    private static String formSuffix(Pokemon pokemon) {
        String form = pokemon.getForm().getName();
        return form == null || form.isBlank()
                || "base".equalsIgnoreCase(form)
                || "normal".equalsIgnoreCase(form)
                || "standard".equalsIgnoreCase(form) ? "" : " (" + form + ")";
    }

    private static DisplayValue battleState(
            BattlePokemon battlePokemon,
            ActiveBattlePokemon active
    ) {
        // Checks run in order: removed comes before fainted, so a removed Pokemon at 0 HP shows
        // REMOVED, and both come before the active-slot test.
        if (battlePokemon.getGone()) {
            return new DisplayValue("REMOVED", ChatFormatting.GRAY);
        }
        if (battlePokemon.getHealth() <= 0) {
            return new DisplayValue("FAINTED", ChatFormatting.RED);
        }
        return active == null
                ? new DisplayValue("WAITING", ChatFormatting.GRAY)
                : new DisplayValue("IN BATTLE", ChatFormatting.GREEN);
    }

    /**
     * A single-Pokemon report passes its selector here; selectors always start with a digit, so
     * they fall through to the default text.
     */
    private static String selectionText(String selection) {
        return switch (selection) {
            case "CURRENT" -> "Pokemon in battle";
            case "ALL" -> "All enemy Pokemon";
            default -> "One enemy Pokemon";
        };
    }

    /**
     * The option mappers below take enum constant names; any name without its own case, including
     * OFF, maps to the "Original" text.
     */
    private static String pokemonOption(String value) {
        return switch (value) {
            case "ON" -> "Random Pokemon";
            case "PARTIAL" -> "Same Pokemon; moves and ability may change";
            default -> "Original Pokemon";
        };
    }

    private static String moveOption(String value) {
        return switch (value) {
            case "LEGAL" -> "Legal moves only";
            case "ON" -> "Any normal move";
            case "UNRESTRICTED" -> "Any move";
            default -> "Original moves";
        };
    }

    private static String abilityOption(String value) {
        return switch (value) {
            case "LEGAL" -> "Legal abilities only";
            // ON and UNRESTRICTED both map to "Any ability", unlike moves, where they map to
            // different texts.
            case "ON", "UNRESTRICTED" -> "Any ability";
            default -> "Original ability";
        };
    }

    private static String ivOption(String value) {
        return switch (value) {
            case "PERFECT" -> "All stats at 31";
            case "COMPETITIVE" -> "Competitive spread";
            default -> "Original values";
        };
    }

    private static String evOption(String value) {
        return switch (value) {
            case "ON" -> "Maxed legal spread";
            case "COMPETITIVE" -> "Competitive legal spread";
            case "ILLEGAL" -> "All stats at 252";
            default -> "Original values";
        };
    }

    /**
     * Replaces underscores with spaces, lowercases, then capitalises the first character:
     * "ABC_DEF" becomes "Abc def". An empty name is returned unchanged to avoid charAt on an empty
     * string.
     */
    private static String readable(String value) {
        String name = value.replace('_', ' ').toLowerCase(Locale.ROOT);
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static void send(ServerPlayer player, Component message) {
        player.sendSystemMessage(message);
    }

    private record BattleView(PokemonBattle battle, List<Enemy> enemies) {}

    /**
     * active() looks up the slot again on each call instead of storing it, so it reflects the
     * battle at the moment of the check.
     */
    private record Enemy(BattleActor actor, BattlePokemon pokemon, String selector) {
        boolean active() {
            return activeSlot(actor, pokemon) != null;
        }
    }

    private record DisplayValue(String text, ChatFormatting color) {}
}
