/*
 * Registers one reward bag item per tier through the installed platform. Registration runs in the
 * static field initializers, so CoopPlatforms must be installed before this class is first used.
 * bag maps a tier to its supplier and builds a stack of the requested size.
 */
package com.dorribex.cobblecoop.rewards;

import com.dorribex.cobblecoop.platform.CoopPlatforms;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.ItemLike;

/**
 * Registers the tiered reward bags.
 */
public final class CobbleCoopRewardItems {
    public static final Supplier<Item> COMMON_REWARD_BAG = register(RewardTier.COMMON, Rarity.COMMON);
    public static final Supplier<Item> UNCOMMON_REWARD_BAG = register(RewardTier.UNCOMMON, Rarity.UNCOMMON);
    public static final Supplier<Item> RARE_REWARD_BAG = register(RewardTier.RARE, Rarity.RARE);
    public static final Supplier<Item> EPIC_REWARD_BAG = register(RewardTier.EPIC, Rarity.EPIC);
    /**
     * Rarity has no value above EPIC, so the legendary bag shares it with the epic bag.
     */
    public static final Supplier<Item> LEGENDARY_REWARD_BAG = register(RewardTier.LEGENDARY, Rarity.EPIC);

    private CobbleCoopRewardItems() {
    }

    public static void register() {
        // Static registrations allocate during class initialization.
    }

    public static ItemStack bag(RewardTier tier, int count) {
        Supplier<Item> bag = switch (tier) {
            case COMMON -> COMMON_REWARD_BAG;
            case UNCOMMON -> UNCOMMON_REWARD_BAG;
            case RARE -> RARE_REWARD_BAG;
            case EPIC -> EPIC_REWARD_BAG;
            case LEGENDARY -> LEGENDARY_REWARD_BAG;
        };
        return new ItemStack((ItemLike) bag.get(), count);
    }

    /**
     * The id is the tier's serialized name plus _reward_bag, matching the
     * item.cobblecoop.<name>_reward_bag translation keys in ChallengeRewardDistributor; each bag
     * stacks to 16.
     */
    private static Supplier<Item> register(RewardTier tier, Rarity rarity) {
        String id = tier.serializedName() + "_reward_bag";
        return CoopPlatforms.get().registerItem(
                id,
                () -> new RewardBagItem(tier, new Item.Properties().stacksTo(16).rarity(rarity)));
    }
}
