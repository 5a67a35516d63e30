/*
 * Keeps per-battle counters about how the competitive opponent reached its decisions, plus running
 * totals of finished battles and AI wins, and turns one battle's counters into a chat report and a
 * log entry. Search code calls the package-private recorders with a battle id, and each recorder
 * fetches or creates that battle's MutableMetrics and raises its fields. outcome closes a battle
 * once and updates the shared totals. show finds the calling player's battle, copies its counters
 * into an immutable Snapshot, and renders that snapshot both to the server log and to the player.
 * All mutable state is read and written only inside static synchronized methods, so the class
 * itself is the lock.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.dorribex.cobblecoop.CobbleCoop;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;

/// Counters and formatting for competitive opponent search.
public final class CompetitiveAiMetrics {
    /**
     * At most 256 battles are kept. The map is in access order, so every get or computeIfAbsent
     * marks a battle as recent, and inserting the 257th battle drops the one untouched longest,
     * along with its counters.
     */
    private static final int MAX_BATTLES = 256;
    private static final Map<UUID, MutableMetrics> BATTLES = new LinkedHashMap<>(32, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, MutableMetrics> eldest) {
            return size() > MAX_BATTLES;
        }
    };
    /**
     * These totals cover all battles and are raised only by outcome. They live outside the
     * per-battle map, so evicting a battle does not lower them.
     */
    private static long completedBattles;
    private static long aiWins;

    private CompetitiveAiMetrics() {
    }

    /**
     * Counts one timed decision. A negative duration adds nothing to the total, so it cannot
     * shrink the average that Snapshot computes.
     */
    static synchronized void decision(UUID battleId, long nanos) {
        MutableMetrics metrics = metrics(battleId);
        metrics.decisions++;
        metrics.totalNanos += Math.max(0L, nanos);
        metrics.maxNanos = Math.max(metrics.maxNanos, nanos);
    }

    /**
     * pairs counts calls, while pairCombinations sums how many combinations each call evaluated. A
     * negative count is treated as zero.
     */
    static synchronized void pair(UUID battleId, int pairsEvaluated) {
        MutableMetrics metrics = metrics(battleId);
        metrics.pairs++;
        metrics.pairCombinations += Math.max(0, pairsEvaluated);
    }

    static synchronized void switched(UUID battleId) {
        metrics(battleId).switches++;
    }

    static synchronized void simulation(UUID battleId, int responses, CompetitiveRiskPolicy.Mode mode) {
        MutableMetrics metrics = metrics(battleId);
        metrics.simulatedResponses += Math.max(0, responses);
        // Tallies how many simulations ran while the risk policy judged the AI ahead, even or
        // behind.
        switch (mode) {
            case AHEAD -> metrics.aheadDecisions++;
            case EVEN -> metrics.evenDecisions++;
            case BEHIND -> metrics.behindDecisions++;
        }
    }

    static synchronized void gimmick(UUID battleId) {
        metrics(battleId).gimmicks++;
    }

    static synchronized void strategy(UUID battleId, int mixedCandidates, int policyRank) {
        MutableMetrics metrics = metrics(battleId);
        metrics.mixedCandidates += Math.max(0, mixedCandidates);
        // A rank above zero means the chosen option was not the top-ranked one. Any such selection
        // switches the report's Choice line to "Another good option was used".
        if (policyRank > 0) {
            metrics.nonTopSelections++;
        }
    }

    static synchronized void search(UUID battleId, int plans, boolean budgetStopped) {
        MutableMetrics metrics = metrics(battleId);
        metrics.simulatedPlans += Math.max(0, plans);
        // Any nonzero budgetStops makes warning report that the AI ran out of time, and this check
        // runs before the timing check.
        if (budgetStopped) {
            metrics.budgetStops++;
        }
    }

    static synchronized void continuation(UUID battleId, int plans, int cacheEntries) {
        MutableMetrics metrics = metrics(battleId);
        metrics.continuationPlans += Math.max(0, plans);
        metrics.continuationCacheEntries += Math.max(0, cacheEntries);
    }

    /// Records the actual outcome once. Aggregates are kept outside the
    /// per-battle metrics.
    public static synchronized void outcome(UUID battleId, boolean aiWon) {
        // Uses metrics rather than a plain get, so an outcome for a battle with no recorded
        // decisions still gets an entry and is counted.
        MutableMetrics metrics = metrics(battleId);
        // The completed flag turns repeated calls for the same stored battle into no-ops, so the
        // totals count it once.
        if (metrics.completed) {
            return;
        }
        metrics.completed = true;
        metrics.aiWon = aiWon;
        completedBattles++;
        if (aiWon) {
            aiWins++;
        }
        // Win percentage; for example, 3 AI wins over 4 completed battles logs 75.0. Locale.ROOT
        // keeps the decimal separator a dot whatever the server locale is.
        double rate = completedBattles == 0L ? 0D : aiWins * 100D / completedBattles;
        CobbleCoop.LOGGER.info(
            "[Competitive AI Result] Battle {}: {}. Real results: {} AI win(s) from {} battle(s) ({}%).",
            battleId,
            aiWon ? "AI won" : "players won",
            aiWins,
            completedBattles,
            String.format(Locale.ROOT, "%.1f", rate)
        );
    }

    /// Aggregate result counters.
    static synchronized Aggregate aggregate() {
        return new Aggregate(completedBattles, aiWins);
    }

    /**
     * Command handler that returns 1 on success and 0 on failure. Non-player sources and players
     * who are not in a battle get a failure message instead of a report.
     */
    public static int show(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("Players only."));
            return 0;
        }
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(player);
        if (battle == null) {
            source.sendFailure(Component.literal("No active battle."));
            return 0;
        }
        // Copying the counters into a Snapshot first means the log and the chat report describe
        // exactly the same numbers, even if recording continues meanwhile.
        Snapshot snapshot = snapshot(battle.getBattleId());
        logDetails(snapshot);
        // The report is built by the supplier. The false flag keeps it from being echoed to other
        // operators.
        source.sendSuccess(() -> playerReport(snapshot), false);
        return 1;
    }

    /**
     * Builds a header followed by seven bullet lines. A line turns green or aqua once its counter
     * is above zero and stays gray at zero. The Problem line is green only when warning returns
     * exactly "None".
     */
    private static Component playerReport(Snapshot snapshot) {
        MutableComponent report = Component.literal("[CobbleCoop] ")
            .setStyle(textStyle(ChatFormatting.AQUA, true))
            .append(Component.literal("Showing AI Information:").setStyle(textStyle(ChatFormatting.WHITE, false)));
        report.append("\n").append(bullet("AI", snapshot.decisions() > 0L ? "Working" : "No choice made yet",
            snapshot.decisions() > 0L ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        report.append("\n").append(bullet("Teamwork", snapshot.pairs() > 0L ? "Both Pokemon chose together" : "Not used yet",
            snapshot.pairs() > 0L ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        report.append("\n").append(bullet("Player check", snapshot.simulatedResponses() > 0L ? "Possible player actions were checked" : "Not used yet",
            snapshot.simulatedResponses() > 0L ? ChatFormatting.AQUA : ChatFormatting.GRAY));
        report.append("\n").append(bullet("Next turn", snapshot.continuationPlans() > 0L ? "Checked" : "Not used yet",
            snapshot.continuationPlans() > 0L ? ChatFormatting.AQUA : ChatFormatting.GRAY));
        report.append("\n").append(bullet("Problem", warning(snapshot),
            "None".equals(warning(snapshot)) ? ChatFormatting.GREEN : ChatFormatting.RED));
        report.append("\n").append(bullet("Choice", snapshot.nonTopSelections() > 0L ? "Another good option was used" : "The best option was used",
            ChatFormatting.YELLOW));
        report.append("\n").append(bullet("Actions", choices(snapshot), ChatFormatting.WHITE));
        report.append("\n").append(Component.literal("The same readable report was written to logs/latest.log.")
            .withStyle(ChatFormatting.GRAY));
        return report;
    }

    private static Component bullet(String label, String value) {
        return bullet(label, value, ChatFormatting.WHITE);
    }

    /**
     * The label is gold and the value takes the given color. Neither part is bold.
     */
    private static Component bullet(String label, String value, ChatFormatting color) {
        return Component.literal("- " + label + ": ").setStyle(textStyle(ChatFormatting.GOLD, false))
            .append(Component.literal(value).setStyle(textStyle(color, false)));
    }

    private static Style textStyle(ChatFormatting color, boolean bold) {
        return Style.EMPTY.withColor(color).withBold(bold);
    }

    /**
     * Checks run in priority order: no decisions first, then any budget stop, then timing.
     * Example: a 4 ms average with a 16 ms slowest decision exceeds the 15 ms limit and gives "The
     * AI took too long". Both limits are inclusive, so exactly 5 ms and 15 ms still give "None".
     */
    private static String warning(Snapshot snapshot) {
        if (snapshot.decisions() == 0L) {
            return "No information yet";
        }
        if (snapshot.budgetStops() > 0L) {
            return "The AI ran out of time";
        }
        return snapshot.averageMillis() <= 5D && snapshot.maxMillis() <= 15D ? "None" : "The AI took too long";
    }

    private static String choices(Snapshot snapshot) {
        // Picks one of four phrases depending on which of the switch and gimmick counters are
        // zero.
        if (snapshot.switches() == 0L && snapshot.gimmicks() == 0L) {
            return "No switch or special power used yet";
        }
        if (snapshot.switches() > 0L && snapshot.gimmicks() > 0L) {
            return "Switched Pokemon and used a special power";
        }
        return snapshot.switches() > 0L ? "Switched Pokemon" : "Used a special power";
    }

    /**
     * Writes the same phrases as playerReport into the server log. The trailing backslash in the
     * text block drops its final newline, and the seven placeholders take the arguments in order.
     */
    private static void logDetails(Snapshot snapshot) {
        CobbleCoop.LOGGER.info(
            """
                [CC-Debug-Report] AI CHECK
                  - AI: {}
                  - Teamwork: {}
                  - Player check: {}
                  - Next turn: {}
                  - Problem: {}
                  - Choice: {}
                  - Actions: {}\
                """,
            snapshot.decisions() > 0L ? "Working" : "No choice made yet",
            snapshot.pairs() > 0L ? "Both Pokemon chose together" : "Not used yet",
            snapshot.simulatedResponses() > 0L ? "Possible player actions were checked" : "Not used yet",
            snapshot.continuationPlans() > 0L ? "Checked" : "Not used yet",
            warning(snapshot),
            snapshot.nonTopSelections() > 0L ? "Another good option was used" : "The best option was used",
            choices(snapshot)
        );
    }

    static synchronized Snapshot snapshot(UUID battleId) {
        // Uses get rather than metrics, so asking about an unknown battle creates no entry and
        // yields Snapshot.EMPTY, which reads as "No information yet". A hit still refreshes the
        // battle's place in the access order.
        MutableMetrics metrics = BATTLES.get(battleId);
        return metrics == null
            ? Snapshot.EMPTY
            : new Snapshot(
                metrics.decisions,
                metrics.totalNanos,
                metrics.maxNanos,
                metrics.pairs,
                metrics.pairCombinations,
                metrics.simulatedPlans,
                metrics.simulatedResponses,
                metrics.continuationPlans,
                metrics.continuationCacheEntries,
                metrics.aheadDecisions,
                metrics.evenDecisions,
                metrics.behindDecisions,
                metrics.mixedCandidates,
                metrics.nonTopSelections,
                metrics.budgetStops,
                metrics.switches,
                metrics.gimmicks
            );
    }

    /**
     * Creates an empty counter set on first use. This helper is not synchronized itself and relies
     * on every caller already holding the class lock.
     */
    private static MutableMetrics metrics(UUID battleId) {
        return BATTLES.computeIfAbsent(battleId, ignored -> new MutableMetrics());
    }

    record Snapshot(
        long decisions,
        long totalNanos,
        long maxNanos,
        long pairs,
        long pairCombinations,
        long simulatedPlans,
        long simulatedResponses,
        long continuationPlans,
        long continuationCacheEntries,
        long aheadDecisions,
        long evenDecisions,
        long behindDecisions,
        long mixedCandidates,
        long nonTopSelections,
        long budgetStops,
        long switches,
        long gimmicks
    ) {
        private static final Snapshot EMPTY = new Snapshot(
            0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L
        );

        /**
         * Mean decision time in milliseconds; for example, 12,000,000 ns over 3 decisions gives
         * 4.0. Zero decisions give 0 instead of dividing by zero.
         */
        double averageMillis() {
            return decisions == 0L ? 0D : totalNanos / (double) decisions / 1_000_000D;
        }

        double maxMillis() {
            return maxNanos / 1_000_000D;
        }
    }

    /// Cross-battle result counters.
    record Aggregate(long completedBattles, long aiWins) {
        /**
         * Same percentage formula that outcome logs, returning 0 when no battle has completed.
         */
        double winRate() {
            return completedBattles == 0L ? 0D : aiWins * 100D / completedBattles;
        }
    }

    /**
     * Per-battle counters. They change only through the class's synchronized recorders and are
     * read by copying them into a Snapshot.
     */
    private static final class MutableMetrics {
        private long decisions;
        private long totalNanos;
        private long maxNanos;
        private long pairs;
        private long pairCombinations;
        private long simulatedPlans;
        private long simulatedResponses;
        private long continuationPlans;
        private long continuationCacheEntries;
        private long aheadDecisions;
        private long evenDecisions;
        private long behindDecisions;
        private long mixedCandidates;
        private long nonTopSelections;
        private long budgetStops;
        private long switches;
        private long gimmicks;
        /**
         * Guards outcome against counting the same battle twice.
         */
        private boolean completed;
        private boolean aiWon;
    }
}
