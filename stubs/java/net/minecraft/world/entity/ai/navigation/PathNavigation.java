// Stand-in for Minecraft's PathNavigation: a mob's path finding (none here).
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
    public void stop() { }
}
