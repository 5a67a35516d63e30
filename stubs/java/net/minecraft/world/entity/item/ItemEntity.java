// Stand-in for Minecraft's ItemEntity: an item stack lying in the world, picked up by a player who stands near
// it once its pickup delay has run out.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    public static final EntityType<ItemEntity> TYPE = new EntityType<>("minecraft:item");
    private final ItemStack item;
    private int pickupDelay = 10;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(TYPE, level);
        setPos(x, y, z);
        this.item = item;
    }

    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }

    @Override public void tick() {
        if (pickupDelay > 0) {
            pickupDelay--;
            return;
        }
        for (Entity entity : level().entityList()) {
            if (entity instanceof Player player && !player.isRemoved()
                    && player.getBoundingBox().inflate(1.0, 0.5, 1.0).contains(position())) {
                player.getInventory().add(item);
                if (item.isEmpty()) {
                    discard();
                    return;
                }
            }
        }
    }
}
