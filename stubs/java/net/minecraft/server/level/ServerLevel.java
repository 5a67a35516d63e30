// Stand-in for Minecraft's ServerLevel: a server world with its entities and saved data.
// Adding an entity posts NeoForge's EntityJoinLevelEvent, as NeoForge's patch of the game does.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final DamageSources damageSources = new DamageSources();

    public ServerLevel(MinecraftServer server, ResourceLocation dimension, Path dataFolder) {
        super(false, dimension);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public DamageSources damageSources() { return damageSources; }

    @Override public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.containsKey(entity.getUUID())) return false;
        entity.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        return super.addFreshEntity(entity);
    }

    public Entity getEntity(UUID id) { return entities.get(id); }

    public Iterable<Entity> getAllEntities() { return entityList(); }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entityList()) {
            T cast = test.tryCast(entity);
            if (cast != null && filter.test(cast)) found.add(cast);
        }
        return found;
    }

    public void tick() {
        setGameTime(getGameTime() + 1);
        // Only game time and entities advance here; Minecraft's tick also runs weather, daylight,
        // chunks and block ticks.
        for (Entity entity : entityList()) if (!entity.isRemoved()) entity.tick();
    }
}
