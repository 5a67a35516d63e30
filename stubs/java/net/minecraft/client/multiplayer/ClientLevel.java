// Stand-in for Minecraft's ClientLevel: the client's copy of the world it is connected to.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceLocation dimension) {
        super(true, dimension);
    }
}
