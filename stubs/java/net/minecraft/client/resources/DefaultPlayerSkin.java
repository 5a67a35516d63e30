// Stand-in for Minecraft's DefaultPlayerSkin: the built-in skins a player without a downloaded skin gets, one of
// nine characters in a slim or wide model, picked from the player's UUID so an id always gets the same one.
package net.minecraft.client.resources;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    private static final List<String> NAMES = List.of("alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri");

    private DefaultPlayerSkin() {}

    public static PlayerSkin get(UUID id) {
        int index = Math.floorMod(id.hashCode(), NAMES.size() * 2);
        String model = index < NAMES.size() ? "slim" : "wide";
        return new PlayerSkin(ResourceLocation.withDefaultNamespace(
                "textures/entity/player/" + model + "/" + NAMES.get(index % NAMES.size()) + ".png"));
    }
}
