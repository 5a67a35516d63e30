/*
 * Implements a consumable reward bag item bound to one RewardTier. A right-click on the server
 * hands off to RewardBagService.open. The item plays a sound and loses one from the stack only
 * when that call reports success. The tier also sets the tooltip colour and decides whether the
 * item shows the enchantment glint.
 */
package com.dorribex.cobblecoop.rewards;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class RewardBagItem extends Item {
	private final RewardTier tier;

	RewardBagItem(RewardTier tier, Properties properties) {
		super(properties);
		this.tier = tier;
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// The client returns success with the stack untouched; opening and consuming happen only
		// in the server branch below.
		if (level.isClientSide()) return InteractionResultHolder.success(stack);
		if (player instanceof ServerPlayer serverPlayer && RewardBagService.open(serverPlayer, tier)) {
			level.playSound(null, player.blockPosition(), SoundEvents.CAMEL_SADDLE, SoundSource.PLAYERS, 1.0F, 2.0F);
			// Players with instabuild (creative mode) keep the bag, and everyone else loses one
			// item per successful open.
			if (!player.getAbilities().instabuild) stack.shrink(1);
			return InteractionResultHolder.consume(stack);
		}
		// Reached when open returned false (rewards disabled, no pool for the tier, or a missing
		// loot table) or the player is not a ServerPlayer; the stack is left unchanged.
		return InteractionResultHolder.fail(stack);
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		ChatFormatting color = tierColor(tier);
		tooltip.add(Component.literal("✦ ").withStyle(color)
				.append(Component.translatable("cobblecoop.reward.bag.tier", Component.translatable("cobblecoop.reward.preview.tier." + tier.serializedName())).withStyle(color, ChatFormatting.BOLD)));
	}

	@Override
	public boolean isFoil(ItemStack stack) {
		// Only the two highest tiers get the glint.
		return tier == RewardTier.EPIC || tier == RewardTier.LEGENDARY;
	}

	private static ChatFormatting tierColor(RewardTier tier) {
		// This switch expression has no default, so a new RewardTier constant makes it
		// non-exhaustive and fails compilation until the constant is given a colour here.
		return switch (tier) {
			case COMMON -> ChatFormatting.WHITE;
			case UNCOMMON -> ChatFormatting.GREEN;
			case RARE -> ChatFormatting.AQUA;
			case EPIC -> ChatFormatting.LIGHT_PURPLE;
			case LEGENDARY -> ChatFormatting.GOLD;
		};
	}
}
