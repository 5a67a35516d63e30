/*
 * Opens a reward bag for a tier on the server. It checks the config switch, picks one loot table
 * id at random from the tier's registered pools, and rolls that table with chest loot parameters
 * at the player's position and luck. It then gives the resulting stacks to the player. Each early
 * exit sends the player a chat message and returns false, which RewardBagItem uses to decide
 * whether to consume the bag.
 */
package com.dorribex.cobblecoop.rewards;

import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.rewards.config.CobbleCoopRewardConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

final class RewardBagService {
	private RewardBagService() {}

	static boolean open(ServerPlayer player, RewardTier tier) {
		if (!CobbleCoopRewardConfig.enabled()) {
			player.sendSystemMessage(Component.translatable("cobblecoop.reward.bag.disabled").withStyle(ChatFormatting.GRAY));
			return false;
		}
		List<ResourceLocation> pools = RewardPoolRegistry.pools(tier);
		if (pools.isEmpty()) {
			player.sendSystemMessage(Component.translatable("cobblecoop.reward.bag.no_pool", tier.serializedName()).withStyle(ChatFormatting.RED));
			return false;
		}
		ResourceLocation poolId = select(pools, player.serverLevel());
		MinecraftServer server = player.serverLevel().getServer();
		LootTable table = server.reloadableRegistries().getLootTable(ResourceKey.create(Registries.LOOT_TABLE, poolId));
		// This is an identity comparison with LootTable.EMPTY, which getLootTable returns for an
		// unknown key. A table that exists but rolls nothing passes this check and still counts as
		// opened.
		if (table == LootTable.EMPTY) {
			CobbleCoop.LOGGER.error("Reward bag {} references missing or empty loot table {}.", tier.serializedName(), poolId);
			player.sendSystemMessage(Component.translatable("cobblecoop.reward.bag.invalid_pool", poolId).withStyle(ChatFormatting.RED));
			return false;
		}
		ServerLevel level = player.serverLevel();
		LootParams params = new LootParams.Builder(level)
				.withParameter(LootContextParams.ORIGIN, player.position())
				.withLuck(player.getLuck())
				.create(LootContextParamSets.CHEST);
		List<ItemStack> rewards = new ArrayList<>();
		// Each open takes a fresh seed from the level's random, so repeated opens do not repeat
		// the same roll.
		table.getRandomItems(params, level.getRandom().nextLong(), rewards::add);
		// Normal player inventory placement, then any overflow is dropped by the player.
		List<ItemStack> nonEmpty = rewards.stream().filter(stack -> !stack.isEmpty()).toList();
		for (ItemStack reward : nonEmpty) {
			ItemStack giving = reward.copy();
			// Inventory.add shrinks the given copy by whatever fit; any remainder is dropped at
			// the player, so a full inventory loses nothing.
			player.getInventory().add(giving);
			if (!giving.isEmpty()) player.drop(giving, false);
		}
		// The count is of non-empty stacks, not items, and it includes stacks that were dropped.
		CobbleCoop.LOGGER.debug("{} opened reward pool {} and received {} stack(s).", player.getGameProfile().getName(), poolId, nonEmpty.size());
		return true;
	}

	private static ResourceLocation select(List<ResourceLocation> pools, ServerLevel level) {
		// A uniform pick; open has already returned on an empty list, so nextInt never receives
		// zero.
		return pools.get(level.getRandom().nextInt(pools.size()));
	}
}
