// Stand-in for Minecraft's SoundEvents: the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent CAMEL_SADDLE = new SoundEvent(ResourceLocation.withDefaultNamespace("entity.camel.saddle"));

    private SoundEvents() {}
}
