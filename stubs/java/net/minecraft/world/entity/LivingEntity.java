// Stand-in for Minecraft's LivingEntity: an entity with health and body rotation.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = 20;
    private float yBodyRot;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public float getHealth() { return health; }
    public void setHealth(float value) { health = value; }
    public float getMaxHealth() { return 20; }
    public void setYBodyRot(float value) { yBodyRot = value; }
    public float getYBodyRot() { return yBodyRot; }
}
