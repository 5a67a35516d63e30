// Stand-in for Minecraft's PathNavigation: whether a mob is walking somewhere (no path finding here).
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
    private boolean moving;

    public boolean isDone() { return !moving; }
    public void stop() { moving = false; }
}
