// Stand-in for NeoForge's DeferredItem: a registered item, available once registration ran.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class DeferredItem<T extends Item> implements Supplier<T>, ItemLike {
    private final ResourceLocation id;
    private T value;

    DeferredItem(ResourceLocation id) { this.id = id; }

    public ResourceLocation getId() { return id; }

    void bind(T registered) { value = registered; }

    @Override public T get() {
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + id);
        return value;
    }

    @Override public Item asItem() { return get(); }
}
