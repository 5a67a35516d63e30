// Stand-in for Minecraft's LivingEntity: the base of mobs, armor stands and players.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public float getMaxHealth() { return 20; }
    public void setYBodyRot(float value) { }
}
