// Stand-in for Minecraft's Mob: a living entity with the no-AI flag and navigation.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private boolean noAi;
    private final PathNavigation navigation = new PathNavigation();

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean value) { noAi = value; }
    /**
     * Always false here; in Minecraft it reflects setPersistenceRequired.
     */
    public boolean isPersistenceRequired() { return false; }
    /**
     * Ignored here; Minecraft stores the target for getTarget.
     */
    public void setTarget(LivingEntity value) { }
    public PathNavigation getNavigation() { return navigation; }

    @Override public final InteractionResult interact(Player player, InteractionHand hand) {
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }
}
