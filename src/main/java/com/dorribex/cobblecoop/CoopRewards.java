/*
 * Keeps a weak, synchronized set of battles marked as coop, so other code can ask whether a
 * player's current battle should skip the normal loot. For those battles it rolls each losing
 * trainer's loot table once per winning server player, gives the items to that winner, and
 * messages them a summary. Marks disappear either through consume or when the battle object is
 * garbage collected, because the set is backed by a WeakHashMap.
 */
package com.dorribex.cobblecoop;

import com.gitlab.srcmc.rctmod.api.RCTMod;
import com.gitlab.srcmc.rctmod.api.data.TrainerBattle;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_173;
import net.minecraft.class_1799;
import net.minecraft.class_181;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_52;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8567;

public final class CoopRewards {

    private static final Set<TrainerBattle> COOP_BATTLES = Collections
            .newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    private CoopRewards() {
    }

    public static void mark(TrainerBattle battle) {
        COOP_BATTLES.add(battle);
    }

    public static boolean isMarked(TrainerBattle battle) {
        return COOP_BATTLES.contains(battle);
    }

    /** Vero se il destinatario è in una battaglia coop marcata. */
    public static boolean shouldSuppressOriginalLoot(class_1657 recipient) {
        if (recipient == null) {
            return false;
        }
        // Looks up the recipient's current RCT battle by UUID; having no battle, or an unmarked
        // one, returns false.
        return RCTMod.getInstance().getTrainerManager().getBattle(recipient.method_5667())
                .filter(COOP_BATTLES::contains)
                .isPresent();
    }

    public static void consume(TrainerBattle battle) {
        COOP_BATTLES.remove(battle);
    }

    public static void dropPerPlayerLoot(List<? extends class_1657> winners,
            List<? extends TrainerMob> losers) {
        for (TrainerMob mob : losers) {
            // Losers outside a class_3218 level, or whose trainer data has no loot table, are
            // skipped without any message.
            if (!(mob.method_37908() instanceof class_3218 level)) {
                continue;
            }
            class_2960 lootRes = RCTMod.getInstance().getTrainerManager().getData(mob)
                    .getLootTableResource();
            if (lootRes == null) {
                continue;
            }

            class_52 lootTable = level.method_8503().method_58576()
                    .method_58295(class_5321.method_29179(class_7924.field_50079, lootRes));

            // Ogni vincitore riceve un proprio tiro della loot table.
            for (class_1657 player : winners) {
                if (!(player instanceof class_3222 winner)) {
                    continue;
                }
                // The trainer is both source entity and origin and the winner is the player
                // parameter. Luck comes from the winner's RCT bonus luck, given method_7292 times
                // ten truncated, so 0.55 becomes 5.
                var params = new class_8567.class_8568(level)
                        .method_51874(class_181.field_1226, mob)
                        .method_51874(class_181.field_24424, mob.method_19538())
                        .method_51874(class_181.field_1231, level.method_48963().method_48830())
                        .method_51874(class_181.field_1233, winner)
                        .method_51871(RCTMod.getInstance().getTrainerManager().getData(winner)
                                .getBonusLuck((int) (winner.method_7292() * 10.0F)))
                        .method_51875(class_173.field_1173);

                List<class_1799> rewards = new ArrayList<>();
                // Each winner's roll draws a new value from the level's random source, so
                // different winners can get different items.
                lootTable.method_51880(params, level.method_8409().method_43055(), rewards::add);
                for (class_1799 reward : rewards) {
                    // Empty stacks are not handed out, but the full list still goes to the
                    // summary, which filters them itself.
                    if (!reward.method_7960()) {
                        winner.method_7328(reward, false);
                    }
                }
                sendRewardSummary(winner, mob, rewards);
            }
        }
    }

    /**
     * Sends nothing when every stack is empty; otherwise it sends a header naming the trainer,
     * then one line per stack.
     */
    private static void sendRewardSummary(class_3222 winner, TrainerMob trainer, List<class_1799> rewards) {
        List<class_1799> visibleRewards = rewards.stream()
                .filter(stack -> !stack.method_7960())
                .toList();
        if (visibleRewards.isEmpty()) {
            return;
        }

        winner.method_43496(class_2561.method_43469(
                "cobblecoop.reward.header", trainer.method_5476())
                .method_27692(class_124.field_1065));
        for (class_1799 reward : visibleRewards) {
            class_2561 line = class_2561.method_43470("- ")
                    .method_27692(class_124.field_1080)
                    .method_10852(reward.method_7964().method_27661()
                            .method_27692(class_124.field_1068));
            // Counts above one add a suffix, so three of an item read "- name x3"; single items
            // show no count.
            if (reward.method_7947() > 1) {
                line = line.method_27661().method_10852(
                        class_2561.method_43470(" x" + reward.method_7947())
                                .method_27692(class_124.field_1080));
            }
            winner.method_43496(line);
        }
    }
}
