// Stand-in for RCT's TrainerMob: a trainer entity with its trainer id, battle cooldown and memory of who beat it and whom it beat. Right-clicking it on the server starts a single RCT battle through the RCT API; after a win its loot table is rolled for the winner. spawn(...) is the host's way to place one (RCT spawns them itself).
package com.gitlab.srcmc.rctmod.world.entities;

import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;
import com.gitlab.srcmc.rctmod.ModCommon;
import com.gitlab.srcmc.rctmod.api.RCTMod;
import com.gitlab.srcmc.rctmod.api.data.pack.TrainerMobData;
import com.gitlab.srcmc.rctmod.api.service.TrainerManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public class TrainerMob extends PathfinderMob {
    public static final EntityType<TrainerMob> TYPE = new EntityType<>("rctmod:trainer");

    private String trainerId = "";
    private int cooldown;
    private final Set<UUID> defeatedBy = new HashSet<>();
    private final Set<UUID> victoriousAgainst = new HashSet<>();

    public TrainerMob(EntityType<? extends TrainerMob> type, Level level) {
        super(type, level);
    }

    /**
     * Host entry: places the trainer with this data id at the position and registers its TrainerNPC
     * with the RCT API, as RCT does when it loads its trainers. Throws IllegalArgumentException for
     * an unknown id; returns null when the level refused the entity.
     */
    public static TrainerMob spawn(ServerLevel level, String trainerId, double x, double y, double z) {
        TrainerManager manager = RCTMod.getInstance().getTrainerManager();
        TrainerMobData data = manager.getData(trainerId);
        if (data == null) {
            throw new IllegalArgumentException("Unknown RCT trainer '" + trainerId + "'; known: " + manager.getTrainerIds());
        }
        manager.registerTrainer(data);
        TrainerMob mob = new TrainerMob(TYPE, level);
        mob.setTrainerId(trainerId);
        mob.setPos(x, y, z);
        return level.addFreshEntity(mob) ? mob : null;
    }

    public String getTrainerId() { return trainerId; }

    public void setTrainerId(String trainerId) {
        this.trainerId = trainerId == null ? "" : trainerId;
        TrainerMobData data = RCTMod.getInstance().getTrainerManager().getData(this.trainerId);
        setCustomName(data == null ? null : Component.literal(data.getName()));
    }

    /** Ticks until this trainer battles again. */
    public int getCooldown() { return cooldown; }

    public void startCooldown() {
        TrainerMobData data = RCTMod.getInstance().getTrainerManager().getData(this);
        cooldown = data == null ? 0 : data.getBattleCooldownTicks();
    }

    public boolean isInBattle() {
        return RCTMod.getInstance().getTrainerManager().isInBattle(this);
    }

    public boolean wasDefeatedBy(UUID playerId) { return defeatedBy.contains(playerId); }
    public boolean wasVictoriousAgainst(UUID playerId) { return victoriousAgainst.contains(playerId); }
    public void addDefeatedBy(UUID playerId) { defeatedBy.add(playerId); }
    public void addVictoryAgainst(UUID playerId) { victoriousAgainst.add(playerId); }

    /** RCT's rules for a battle between this trainer and the player. */
    public boolean canBattleAgainst(Player player) {
        TrainerManager manager = RCTMod.getInstance().getTrainerManager();
        TrainerMobData data = manager.getData(this);
        if (data == null || isInBattle() || cooldown > 0 || RCTMod.getInstance().isInBattle(player)) return false;
        if (!isPersistenceRequired() && (wasDefeatedBy(player.getUUID()) || wasVictoriousAgainst(player.getUUID()))) {
            return false;
        }
        var progress = manager.getData(player);
        if (!data.isOfSeries(progress.getCurrentSeries())
                && manager.getBattleMemory(this).getDefeatByCount(trainerId, player) <= 0) return false;
        if (data.getMissingSeriesRequirements(progress.getCompletedSeries()).findAny().isPresent()) return false;
        if (data.getMissingRequirements(progress.getDefeatedTrainerIds()).findAny().isPresent()) return false;
        return manager.getPlayerLevel(player) <= progress.getLevelCap() && manager.getActivePokemon(player) > 0;
    }

    /**
     * Starts a single RCT battle of the player against this trainer through the RCT API and
     * registers it with the trainer manager.
     */
    public void startBattleWith(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        TrainerNPC npc = ModCommon.RCT.getTrainerRegistry().getById(trainerId, TrainerNPC.class);
        if (npc == null) return;
        npc.setEntity(this);
        var battleManager = ModCommon.RCT.getBattleManager();
        UUID battleId = battleManager.startBattle(List.of(new TrainerPlayer(serverPlayer)), List.of(npc),
                BattleFormat.GEN_9_SINGLES, battleManager.getDefaultRules());
        if (battleId != null) {
            RCTMod.getInstance().getTrainerManager().addBattle(
                    new Player[] { player }, new TrainerMob[0], new Player[0], new TrainerMob[] { this });
        }
    }

    /** RCT's own right-click handling: on the server, a battle with the player when RCT allows it. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (level().isClientSide || hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (!canBattleAgainst(player)) {
            player.sendSystemMessage(Component.translatable("rctmod.trainer.cannot_battle", getDisplayName()));
            return InteractionResult.CONSUME;
        }
        startBattleWith(player);
        return InteractionResult.SUCCESS;
    }

    /** Rolls the loot table from the server's loot tables and gives the items to the player. */
    public void dropBattleLoot(ResourceLocation lootTable, Player recipient) {
        if (lootTable == null || recipient == null || !(level() instanceof ServerLevel level)) return;
        LootTable table = level.getServer().reloadableRegistries()
                .getLootTable(ResourceKey.create(Registries.LOOT_TABLE, lootTable));
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.THIS_ENTITY, this)
                .withParameter(LootContextParams.ORIGIN, position())
                .withParameter(LootContextParams.DAMAGE_SOURCE, level.damageSources().generic())
                .withParameter(LootContextParams.LAST_DAMAGE_PLAYER, recipient)
                .withLuck(RCTMod.getInstance().getTrainerManager().getData(recipient)
                        .getBonusLuck((int) (recipient.getLuck() * 10)))
                .create(LootContextParamSets.ENTITY);
        table.getRandomItems(params, level.getRandom().nextLong(), stack -> give(recipient, stack));
    }

    private static void give(Player recipient, ItemStack stack) {
        if (stack.isEmpty()) return;
        recipient.getInventory().add(stack);
        // What did not fit is dropped at the player's feet.
        if (!stack.isEmpty()) recipient.drop(stack, false);
    }

    @Override
    public void tick() {
        super.tick();
        if (cooldown > 0) cooldown--;
    }
}
