/*
 * Decides when a trainer's own loot drop should be withheld in coop battles, and hands out
 * separate loot to each participant instead. Marked battles map to a RewardContext, and debug UUID
 * sets let a player or trainer be suppressed without a battle object. shouldSuppressOriginalLoot
 * reads all three static collections, which are built for concurrent access. dropPerPlayerLoot
 * rolls each trainer's loot table once per server player, drops the items at that player and sends
 * a chat summary, then passes the players and the battle's context to ChallengeRewardDistributor.
 * previewDebugLoot runs the same roll but only reports the result in chat.
 */
package com.dorribex.cobblecoop.core.battle;

import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.rewards.ChallengeRewardDistributor;
import com.dorribex.cobblecoop.rewards.RewardContext;
import com.gitlab.srcmc.rctmod.api.RCTMod;
import com.gitlab.srcmc.rctmod.api.data.TrainerBattle;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * Per-player ownership of trainer loot in coop battles.
 *
 * <p>Original trainer loot is suppressed for battles in the coop mark set, and every participant
 * gets a separate trainer roll instead. Tracking is WeakHashMap-backed: once a battle is no longer
 * referenced, its entry disappears automatically.
 */
public final class CoopRewards {
    /**
     * Marked battles and the context used for their challenge rewards. The synchronized wrapper is
     * there because a bare WeakHashMap is not safe for concurrent use.
     */
    private static final Map<TrainerBattle, RewardContext> COOP_BATTLES =
        Collections.synchronizedMap(new WeakHashMap<>());

    /** Debug players and trainers whose original loot is suppressed. */
    private static final Set<UUID> DEBUG_PLAYERS = ConcurrentHashMap.newKeySet();
    /**
     * Trainer UUIDs are checked before anything about the player, so a marked trainer suppresses
     * loot even when no player is known.
     */
    private static final Set<UUID> DEBUG_TRAINERS = ConcurrentHashMap.newKeySet();

    private CoopRewards() {}

    /**
     * Map.put replaces any context already stored for the same battle. shouldSuppressOriginalLoot
     * only reports a battle-based suppression after this has run.
     */
    public static void mark(TrainerBattle battle, RewardContext context) {
        COOP_BATTLES.put(battle, context);
    }

    public static boolean isMarked(TrainerBattle battle) {
        return COOP_BATTLES.containsKey(battle);
    }

    /**
     * Checks run in a fixed order: debug trainer, then null player (false), then debug player,
     * then the player's live battle. Example: a null player with a trainer in DEBUG_TRAINERS gives
     * true, while a null player with an unmarked trainer gives false.
     */
    public static boolean shouldSuppressOriginalLoot(Player player, UUID trainerId) {
        if (trainerId != null && DEBUG_TRAINERS.contains(trainerId)) {
            return true;
        }
        if (player == null) {
            return false;
        }
        if (DEBUG_PLAYERS.contains(player.getUUID())) {
            return true;
        }

        // True only if the RCT trainer manager reports a current battle for this player and that
        // battle is a key in COOP_BATTLES.
        return RCTMod.getInstance().getTrainerManager().getBattle(player.getUUID())
            .filter(COOP_BATTLES::containsKey)
            .isPresent();
    }

    /**
     * After this, isMarked returns false and the battle's context lookup yields null.
     */
    public static void consume(TrainerBattle battle) {
        COOP_BATTLES.remove(battle);
    }

    /**
     * Marks a player and up to two trainers so that their original loot is suppressed. Unlike {@link
     * #mark(TrainerBattle, RewardContext)}, no {@link TrainerBattle} is needed here. The entries stay
     * until {@link #clearDebug(UUID, UUID, UUID)} removes them.
     */
    public static void markDebug(ServerPlayer player, TrainerMob mob, TrainerMob otherMob) {
        // The player is always required and dereferenced, while either trainer may be null and is
        // then skipped.
        DEBUG_PLAYERS.add(player.getUUID());
        if (mob != null) {
            DEBUG_TRAINERS.add(mob.getUUID());
        }
        if (otherMob != null) {
            DEBUG_TRAINERS.add(otherMob.getUUID());
        }
    }

    /**
     * playerId must be non-null, because removing null from a ConcurrentHashMap key set throws
     * NullPointerException. The trainer ids are null-checked.
     */
    public static void clearDebug(UUID playerId, UUID trainerId, UUID otherTrainerId) {
        DEBUG_PLAYERS.remove(playerId);
        if (trainerId != null) {
            DEBUG_TRAINERS.remove(trainerId);
        }
        if (otherTrainerId != null) {
            DEBUG_TRAINERS.remove(otherTrainerId);
        }
    }

    /**
     * Grants trainer loot independently for every player and every original trainer, then grants
     * CobbleCoop challenge rewards.
     */
    public static void dropPerPlayerLoot(
            TrainerBattle battle,
            List<? extends Player> players,
            List<? extends TrainerMob> mobs) {
        // Every trainer is paired with every player, so 2 trainers and 3 players give 6
        // independent rolls. Players that are not ServerPlayer instances get nothing.
        for (TrainerMob mob : mobs) {
            for (Player player : players) {
                if (player instanceof ServerPlayer serverPlayer) {
                    // Each trainer-player pair is caught on its own, so one failed roll is only
                    // logged and the others still run. LinkageError is included, so class-loading
                    // failures are logged rather than propagated.
                    try {
                        dropTrainerLoot(mob, serverPlayer);
                    } catch (RuntimeException
                        | LinkageError exception) {
                        CobbleCoop.LOGGER.warn(
                                "Could not grant Trainer loot from {} to {}; remaining rewards will continue.",
                                mob.getUUID(),
                                serverPlayer.getGameProfile().getName(),
                                exception);
                    }
                }
            }
        }
        try {
            // Runs once, after all loot. The context is null if the battle was never marked or has
            // already been consumed.
            ChallengeRewardDistributor.grant(players, COOP_BATTLES.get(battle));
        } catch (RuntimeException | LinkageError exception) {
            CobbleCoop.LOGGER.warn(
                    "Could not finish CobbleCoop challenge rewards; normal Trainer loot was kept.",
                    exception);
        }
    }

    private static void dropTrainerLoot(TrainerMob mob, ServerPlayer player) {
        // Loot is rolled only on a server level. A trainer without a loot table produces neither
        // items nor a summary message.
        if (!(mob.level() instanceof ServerLevel level)) return;

        ResourceLocation lootResource =
            RCTMod.getInstance().getTrainerManager().getData(mob).getLootTableResource();
        if (lootResource == null) return;
        LootTable table =
            level.getServer()
                .reloadableRegistries()
                .getLootTable(ResourceKey.create(Registries.LOOT_TABLE, lootResource));
        // The unfiltered list goes to sendRewardSummary, which does its own empty-stack filtering.
        List<ItemStack> rewards = rollLoot(level, table, mob, player);
        for (ItemStack reward : rewards) {
            if (!reward.isEmpty()) player.drop(reward, false);
        }
        sendRewardSummary(player, mob, rewards);
    }

    /**
     * Rolls the same way as a real reward, but nothing is dropped. Each trainer produces exactly
     * one chat line: "no loot table", "empty roll", or the item list followed by the table id.
     */
    public static void previewDebugLoot(ServerPlayer player, List<? extends TrainerMob> mobs) {
        for (TrainerMob mob : mobs) {
            if (!(mob.level() instanceof ServerLevel level)) continue;
            ResourceLocation lootResource =
                    RCTMod.getInstance().getTrainerManager().getData(mob).getLootTableResource();
            if (lootResource == null) {
                debugLootLine(player, mob, "no loot table");
                continue;
            }

            LootTable table =
                    level.getServer()
                            .reloadableRegistries()
                            .getLootTable(ResourceKey.create(Registries.LOOT_TABLE, lootResource));
            List<ItemStack> rewards =
                    rollLoot(level, table, mob, player).stream()
                            .filter(stack -> !stack.isEmpty())
                            .toList();
            if (rewards.isEmpty()) {
                debugLootLine(player, mob, "empty roll (" + lootResource + ")");
                continue;
            }

            // Example: stacks of 3 of item A and 1 of item B become "A x3, B". A count suffix
            // appears only when the count is above 1.
            String summary =
                    rewards.stream()
                            .map(
                                    stack ->
                                            stack.getHoverName().getString()
                                                    + (stack.getCount() > 1
                                                            ? " x" + stack.getCount()
                                                            : ""))
                            .collect(Collectors.joining(", "));
            debugLootLine(player, mob, summary + " (" + lootResource + ")");
        }
    }

    private static List<ItemStack> rollLoot(
            ServerLevel level, LootTable table, TrainerMob mob, ServerPlayer player) {
        // Builds an ENTITY loot context as though the player had defeated the trainer with a
        // generic damage source. Luck is the player's luck times 10, truncated and passed to RCT's
        // getBonusLuck; for example, luck 0.25 becomes 2.
        LootParams params =
            new LootParams.Builder(level)
                .withParameter(LootContextParams.THIS_ENTITY, mob)
                .withParameter(LootContextParams.ORIGIN, mob.position())
                .withParameter(LootContextParams.DAMAGE_SOURCE, level.damageSources().generic())
                .withParameter(LootContextParams.LAST_DAMAGE_PLAYER, player)
                .withLuck(
                    RCTMod.getInstance()
                        .getTrainerManager()
                        .getData(player)
                        .getBonusLuck((int) (player.getLuck() * 10)))
                .create(LootContextParamSets.ENTITY);
        List<ItemStack> rewards = new ArrayList<>();
        // A fresh seed on every call is what makes each player's roll independent of the others.
        table.getRandomItems(params, level.getRandom().nextLong(), rewards::add);
        return rewards;
    }

    private static void debugLootLine(ServerPlayer player, TrainerMob mob, String message) {
        player.sendSystemMessage(
            Component.literal("[CC-Debug] ")
                .withStyle(ChatFormatting.DARK_AQUA)
                .append(Component.literal("Loot: ").withStyle(ChatFormatting.GOLD))
                .append(mob.getDisplayName().copy().withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" -> " + message).withStyle(ChatFormatting.GRAY)));
    }

    private static void sendRewardSummary(
        ServerPlayer player, TrainerMob mob, List<ItemStack> rewards) {
        // Empty stacks are dropped first. If nothing is left, not even the header is sent.
        List<ItemStack> visibleRewards = rewards.stream().filter(reward -> !reward.isEmpty()).toList();
        if (visibleRewards.isEmpty()) return;

        // The header is a translation key with the trainer's display name as its argument.
        player.sendSystemMessage(
            Component.translatable("cobblecoop.reward.header", mob.getDisplayName())
                .withStyle(ChatFormatting.GOLD));

        for (ItemStack reward : visibleRewards) {
            Component line =
                Component.literal("- ")
                    .withStyle(ChatFormatting.GRAY)
                    .append(reward.getHoverName().copy().withStyle(ChatFormatting.WHITE));
            if (reward.getCount() > 1) {
                // The copy is needed because line is typed as Component, which has no append;
                // copy() returns a MutableComponent.
                line =
                    line.copy()
                        .append(
                            Component.literal(" x" + reward.getCount())
                                .withStyle(ChatFormatting.GRAY));
            }
            player.sendSystemMessage(line);
        }
    }
}
