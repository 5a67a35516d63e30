// Stand-in for Minecraft's Level: the entities of one world, its time and its random source.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public abstract class Level {
    public final boolean isClientSide;
    private final ResourceLocation dimension;
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final RandomSource random = RandomSource.create();
    private long gameTime;

    protected Level(boolean clientSide, ResourceLocation dimension) {
        this.isClientSide = clientSide;
        this.dimension = dimension;
    }

    public boolean isClientSide() { return isClientSide; }
    public ResourceKey<Level> dimension() { return ResourceKey.create(Registries.DIMENSION, dimension); }
    public long getGameTime() { return gameTime; }
    public void setGameTime(long value) { gameTime = value; }
    public RandomSource getRandom() { return random; }
    /**
     * Always an empty registry access here, unlike a real level.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    /** Adds an entity that was never in a level before; false when one with its UUID is already here. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.containsKey(entity.getUUID())) return false;
        entity.setLevel(this);
        entities.put(entity.getUUID(), entity);
        return true;
    }

    public void onEntityRemoved(Entity entity) {
        entities.remove(entity.getUUID(), entity);
    }

    public List<Entity> entityList() { return new ArrayList<>(entities.values()); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, java.util.function.Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entityList()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(area)
                    && filter.test(type.cast(entity))) found.add(type.cast(entity));
        }
        return found;
    }

    /**
     * Plays nothing here, unlike Minecraft.
     */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }
}
