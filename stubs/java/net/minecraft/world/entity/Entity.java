// Stand-in for Minecraft's Entity: identity, position, rotation, tags and flags of a thing in a level.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final EntityType<?> type;
    protected Level level;
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float xRot, yRot;
    private final Set<String> tags = new HashSet<>();
    private boolean removed, invisible, glowingTag;
    private Component customName;
    public boolean noPhysics;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }
    public double distanceToSqr(double ox, double oy, double oz) { return position().distanceToSqr(ox, oy, oz); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }
    /**
     * Ignored here; Minecraft stores the motion as the entity's velocity.
     */
    public void setDeltaMovement(Vec3 motion) { }
    /**
     * A fixed 0.6 by 1.8 box for every type here; Minecraft sizes it from the entity's dimensions.
     */
    public AABB getBoundingBox() { return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); }

    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public void setXRot(float value) { xRot = value; }
    public void setYRot(float value) { yRot = value; }
    public void setYHeadRot(float value) { }

    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }

    public boolean isRemoved() { return removed; }
    public boolean isAlive() { return !removed; }
    public void discard() {
        removed = true;
        if (level != null) level.onEntityRemoved(this);
    }

    public void setInvisible(boolean value) { invisible = value; }
    public boolean isInvisible() { return invisible; }
    /**
     * These three flags are ignored here; Minecraft stores them.
     */
    public void setNoGravity(boolean value) { }
    public void setInvulnerable(boolean value) { }
    public void setSilent(boolean value) { }
    public void setGlowingTag(boolean value) { glowingTag = value; }
    public boolean isCurrentlyGlowing() { return glowingTag; }
    public boolean hasGlowingTag() { return glowingTag; }

    public void setCustomName(Component name) { customName = name; }
    public Component getCustomName() { return customName; }
    public Component getName() { return customName != null ? customName : Component.translatable(type.getDescriptionId()); }
    /**
     * Returns the bare name; Minecraft also applies team formatting and a hover event.
     */
    public Component getDisplayName() { return getName(); }

    /** A player's right-click on this entity, after the loader's interaction event let it through. */
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public void sendSystemMessage(Component message) { }

    /**
     * Empty here; Minecraft's base tick updates fire, fluids and portals.
     */
    public void tick() { }

    @Override public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + uuid + "]";
    }
}
