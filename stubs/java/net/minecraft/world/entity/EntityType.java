// Stand-in for Minecraft's EntityType: an entity kind and its registry id.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

public final class EntityType<T extends Entity> {
    public static final EntityType<ArmorStand> ARMOR_STAND = new EntityType<>("minecraft:armor_stand");
    public static final EntityType<Player> PLAYER = new EntityType<>("minecraft:player");

    private final ResourceLocation id;

    /**
     * Minecraft builds types through EntityType.Builder, not from an id string.
     */
    public EntityType(String id) { this.id = ResourceLocation.parse(id); }

    public String getDescriptionId() { return id.toLanguageKey("entity"); }
    @Override public String toString() { return id.toString(); }
}
