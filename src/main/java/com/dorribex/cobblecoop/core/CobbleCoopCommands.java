/*
 * Registers the /cobblecoop command tree through the platform layer: a debug branch for battle
 * reports, log and battle-stage toggles, AI metrics and opening client screens, plus a reload
 * command. The debug node is gated by CoopServer.debugCommandsEnabled, and most battle subcommands
 * add a permission-level-2 check. Handlers are thin: they check that the source is a player, then
 * delegate to BattleDebugInfo, CoopDebug, CompetitiveAiMetrics, the config classes or
 * CoopSessionManager and turn the outcome into a chat reply and a Brigadier result of 1 or 0.
 */
package com.dorribex.cobblecoop.core;

import com.dorribex.cobblecoop.config.CobbleCoopServerConfig;
import com.dorribex.cobblecoop.core.battle.CompetitiveAiMetrics;
import com.dorribex.cobblecoop.net.DebugUiPayload;
import com.dorribex.cobblecoop.platform.CoopPlatforms;
import com.dorribex.cobblecoop.rewards.config.CobbleCoopRewardConfig;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class CobbleCoopCommands {
    private CobbleCoopCommands() {}

    /**
     * Hands the private register overload to the platform as a callback instead of touching a
     * dispatcher directly.
     */
    static void register() {
        CoopPlatforms.get().registerCommands(CobbleCoopCommands::register);
    }

    private static void register(
            CommandDispatcher<CommandSourceStack> dispatcher,
            CommandBuildContext buildContext,
            Commands.CommandSelection selection
    ) {
        LiteralArgumentBuilder<CommandSourceStack> root =
                Commands.literal("cobblecoop");
        // A subcommand can run only if every requires check from the root down passes, so the
        // debug gate applies to every battle and ui command below it.
        root.then(Commands.literal("debug")
                .requires(source -> CoopServer.debugCommandsEnabled(source.getPlayer()))
                .then(debugBattleCommand())
                .then(debugUiCommand()));
        root.then(Commands.literal("reload")
                .requires(source -> source.hasPermission(2))
                .executes(context -> reload(context.getSource())));
        dispatcher.register(root);
    }

    private static LiteralArgumentBuilder<CommandSourceStack> debugBattleCommand() {
        // The battle literal itself has no permission check; each child repeats hasPermission(2).
        // A child added without it would be guarded only by the debug gate.
        return Commands.literal("battle")
                .then(Commands.literal("info")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("current")
                                .executes(ctx -> BattleDebugInfo.showCurrent(ctx.getSource())))
                        .then(Commands.literal("all")
                                .executes(ctx -> BattleDebugInfo.showAll(ctx.getSource())))
                        .then(Commands.argument(
                                        "pokemon",
                                        StringArgumentType.word())
                                .suggests(BattleDebugInfo::suggestEnemyPokemon)
                                .executes(ctx -> BattleDebugInfo.showSelected(
                                        ctx.getSource(),
                                        StringArgumentType.getString(
                                                ctx,
                                                "pokemon")))))
                .then(Commands.literal("log")
                        .requires(source -> source.hasPermission(2))
                        .executes(context -> toggleLogs(context.getSource())))
                .then(Commands.literal("ai")
                        .requires(source -> source.hasPermission(2))
                        .executes(context -> CompetitiveAiMetrics.show(context.getSource())))
                .then(Commands.literal("stage")
                        .requires(source -> source.hasPermission(2))
                        .executes(context -> toggleBattleStage(context.getSource())));
    }

    /**
     * A bare "ui" opens "mode" and a bare "invite" opens "invite-boss", so each has a default as
     * well as named children.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> debugUiCommand() {
        LiteralArgumentBuilder<CommandSourceStack> invite = Commands.literal("invite")
                .executes(context -> openUi(context.getSource(), "invite-boss"))
                .then(Commands.literal("boss")
                        .executes(context -> openUi(context.getSource(), "invite-boss")))
                .then(Commands.literal("multi")
                        .executes(context -> openUi(context.getSource(), "invite-multi")));

        return Commands.literal("ui")
                .executes(context -> openUi(context.getSource(), "mode"))
                .then(ui("mode"))
                .then(ui("team"))
                .then(ui("handicap"))
                .then(ui("ally"))
                .then(invite)
                .then(ui("pokemon"))
                .then(ui("summary"))
                .then(ui("wait-invite"))
                .then(ui("wait-team"))
                .then(ui("config"));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> ui(String action) {
        return Commands.literal(action)
                .executes(context -> openUi(context.getSource(), action));
    }

    /**
     * Sends the action name to the player's client as a DebugUiPayload; nothing is opened on the
     * server side.
     */
    private static int openUi(CommandSourceStack source, String action) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("Players only."));
            return 0;
        }
        CoopPlatforms.get().send(player, new DebugUiPayload(action));
        return 1;
    }

    private static int toggleLogs(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("Players only."));
            return 0;
        }
        // CoopDebug.toggleLogs returns the new state, which picks both the reply text and whether
        // a trace line is written.
        boolean enabled = CoopDebug.toggleLogs(player);
        // False keeps the toggle reply from being broadcast to other operators, whereas reload
        // passes true.
        source.sendSuccess(
                () -> Component.literal(enabled ? "Debug logs: ON" : "Debug logs: OFF")
                        .withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.GRAY),
                false);
        if (enabled) {
            CoopDebug.trace(source.getServer(),
                    "Viewer: " + player.getGameProfile().getName());
        }
        return 1;
    }

    private static int toggleBattleStage(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("Players only."));
            return 0;
        }
        boolean enabled = CoopDebug.toggleBattleStage(player);
        // Nested ternary: on with battleStageRewards gives "real rewards", on without it gives
        // "preview only", and off ignores the config.
        String state = enabled
                ? CobbleCoopServerConfig.battleStageRewards()
                ? "Battle stage: ON (real rewards)"
                : "Battle stage: ON (preview only)"
                : "Battle stage: OFF";
        source.sendSuccess(
                () -> Component.literal(state)
                        .withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.GRAY),
                false);
        return 1;
    }

    /**
     * Reload failure returns 0 before any sessions are touched, so pending sessions survive a
     * failed config read.
     */
    private static int reload(CommandSourceStack source) {
        // The reward config is only reloaded when the server config reloaded successfully.
        if (!CobbleCoopServerConfig.reloadFromDisk() || !CobbleCoopRewardConfig.reloadFromDisk()) {
            source.sendFailure(Component.translatable("cobblecoop.command.reload_failed"));
            return 0;
        }

        // Pending sessions are closed only after both configs loaded; the two counts in the result
        // fill the success message and the trace line.
        CoopSessionManager.ReloadResult result =
                CoopSessionManager.invalidatePendingForReload();
        source.sendSuccess(
                () -> Component.translatable(
                                "cobblecoop.command.reload_success",
                                result.closedPending(),
                                result.activeBattles())
                        .withStyle(ChatFormatting.GREEN),
                true);
        CoopDebug.trace(source.getServer(), "Configuration reloaded; closed "
                + result.closedPending() + " pending session(s), kept "
                + result.activeBattles() + " active battle(s).");
        return 1;
    }
}
