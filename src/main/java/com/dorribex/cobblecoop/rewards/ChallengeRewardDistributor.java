/*
 * Hands out tiered reward bags after a challenge win. grant checks the config switches and
 * computes one level band for the group, then calls grantOne for each ServerPlayer winner, logging
 * any failure and moving on. grantOne stops on zero level relevance, records a victory per trainer
 * key, and rolls against the player's reward chance. On success it selects a tier, using pity only
 * for a first full-relevance win. It then records the tier for pity and gives the bag, dropping
 * whatever does not fit. Epic and legendary results may also be announced to every online player.
 */
package com.dorribex.cobblecoop.rewards;

import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.rewards.config.CobbleCoopRewardConfig;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Grants reward bags to each server-side winner of a challenge.
 */
public final class ChallengeRewardDistributor {
    private ChallengeRewardDistributor() {
    }

    /**
     * Returns without granting when rewards are disabled, the bag count is zero or negative, the
     * context is null, or no winner is a ServerPlayer; the first ServerPlayer found is used only
     * for that presence check.
     */
    public static void grant(List<? extends Player> winners, RewardContext context) {
        if (!CobbleCoopRewardConfig.enabled()) {
            return;
        }
        int bagsPerVictory = CobbleCoopRewardConfig.bagsPerVictory();
        if (bagsPerVictory <= 0 || context == null) {
            return;
        }
        ServerPlayer source = winners.stream().filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast).findFirst().orElse(null);
        if (source == null) {
            return;
        }

        // The band comes from the original trainer level and validated bounds; with the default
        // bounds 25/50/75, a level 60 trainer falls in HIGH.
        RewardTier.LevelBand band = ChallengeRewardSelector.levelBand(
                context.originalTrainerLevel(),
                ChallengeRewardSelector.validBounds(CobbleCoopRewardConfig.levelUpperBounds()));
        // One timestamp is shared so every victory recorded by this grant carries the same time.
        long victoryTime = System.currentTimeMillis();

        for (Player player : winners) {
            if (!(player instanceof ServerPlayer serverPlayer)) {
                continue;
            }
            // A failure for one player is logged with that player's name, and the loop continues
            // with the next winner.
            try {
                grantOne(serverPlayer, context, band, bagsPerVictory, victoryTime);
            } catch (RuntimeException | LinkageError error) {
                CobbleCoop.LOGGER.warn("Could not grant a challenge reward to {}; other winners will continue.",
                        serverPlayer.getGameProfile().getName(),
                        error);
            }
        }
    }

    /**
     * Order matters here: the level-protection check returns before any history is written, but
     * victories are recorded before the chance roll, so a failed roll still counts as a recorded
     * victory.
     */
    private static void grantOne(ServerPlayer player, RewardContext context, RewardTier.LevelBand band, int bagCount, long victoryTime) {
        PlayerRewardState state = context.player(player.getUUID());
        // The chance is the product of level relevance and repeat multiplier; with 0.8 and 0.5 it
        // is 0.4.
        double chance = state.rewardChance();
        if (state.levelRelevance() <= 0.0D) {
            player.sendSystemMessage(Component.translatable("cobblecoop.reward.bag.level_protected").withStyle(ChatFormatting.GRAY));
            return;
        }

        for (String trainerKey : context.trainerKeys()) {
            RewardHistory.recordVictory(player.getServer(), player.getUUID(), trainerKey, victoryTime);
        }

        // nextDouble is in [0, 1), so the roll succeeds only below the chance; with chance 0.4 a
        // roll of 0.55 fails and the message shows Math.round(40.0) = 40.
        if (chance <= 0.0D
                || player.serverLevel().getRandom().nextDouble() >= chance) {
            player.sendSystemMessage(Component.translatable(
                            "cobblecoop.reward.bag.reduced",
                            Math.round(chance * 100.0D))
                    .withStyle(ChatFormatting.GRAY));
            return;
        }

        // Only a player's first victory at full level relevance reads pity; every other win
        // selects with Snapshot.NONE but is still passed to record with minimumEligible false.
        boolean minimumEligible = state.previousVictories() == 0
                && state.levelRelevance() >= 1.0D;
        RewardPity.Snapshot pity = minimumEligible
                ? RewardPity.snapshot(player.getServer(), player.getUUID(), band)
                : RewardPity.Snapshot.NONE;
        RewardTier tier = ChallengeRewardSelector.select(
                context,
                pity,
                player.serverLevel().getRandom());
        // Recording follows selection, so this draw is based on the pity state from before this
        // win.
        RewardPity.record(player.getServer(), player.getUUID(), band, tier, minimumEligible);
        ItemStack stack = CobbleCoopRewardItems.bag(tier, bagCount);
        // Inventory.add shrinks the stack by the amount that fit, so a non-empty remainder is
        // dropped rather than lost.
        player.getInventory().add(stack);
        if (!stack.isEmpty()) {
            player.drop(stack, false);
        }
        player.sendSystemMessage(Component.translatable(
                        "cobblecoop.reward.bag.received",
                        bagCount,
                        Component.translatable("item.cobblecoop." + tier.serializedName() + "_reward_bag"))
                .withStyle(ChatFormatting.GOLD));
        announce(player, tier, bagCount);
    }

    /**
     * Broadcasts only when announcements are enabled, the tier is at least EPIC and the server is
     * available.
     */
    private static void announce(ServerPlayer winner, RewardTier tier, int bagCount) {
        if (!CobbleCoopRewardConfig.announceHighTiers()
                || !tier.atLeast(RewardTier.EPIC)
                || winner.getServer() == null) {
            return;
        }
        // LEGENDARY is shown in gold and EPIC in light purple, for both the bold prefix and the
        // message.
        ChatFormatting color = tier == RewardTier.LEGENDARY ? ChatFormatting.GOLD : ChatFormatting.LIGHT_PURPLE;
        MutableComponent message = Component.literal("✦ ").withStyle(color, ChatFormatting.BOLD)
                .append(Component.translatable(
                                "cobblecoop.reward.bag.announcement",
                                winner.getDisplayName(),
                                bagCount,
                                Component.translatable("item.cobblecoop." + tier.serializedName() + "_reward_bag"))
                        .withStyle(color, ChatFormatting.BOLD));
        for (ServerPlayer recipient : winner.getServer().getPlayerList().getPlayers()) {
            recipient.sendSystemMessage(message);
        }
    }
}
