// Stand-in for Minecraft's DamageSources.
package net.minecraft.world.damagesource;

/**
 * Not built from registry damage types, unlike the game's.
 */
public class DamageSources {
    private final DamageSource generic = new DamageSource("generic");

    public DamageSource generic() { return generic; }
}
