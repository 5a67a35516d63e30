// Stand-in for Mega Showdown's RegistryLocator: the Mega Showdown data (mega stone, Z-Crystal or Showdown item) an item stack carries, looked up by the stack's item id in the data-pack registries.
package com.github.yajatkaul.mega_showdown.utils;

import com.github.yajatkaul.mega_showdown.api.codec.ShowdownItem;
import com.github.yajatkaul.mega_showdown.api.codec.ZCrystal;
import com.github.yajatkaul.mega_showdown.datapack.MegaShowdownDatapackRegister;
import com.github.yajatkaul.mega_showdown.gimmick.MegaGimmick;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public final class RegistryLocator {
    private RegistryLocator() {}

    /** The component of that type for the stack's item, or null. */
    public static <T> T getComponent(Class<T> type, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        Registry<?> registry = type == MegaGimmick.class ? MegaShowdownDatapackRegister.MEGA_REGISTRY
                : type == ZCrystal.class ? MegaShowdownDatapackRegister.Z_CRYSTAL_ITEM_REGISTRY
                : type == ShowdownItem.class ? MegaShowdownDatapackRegister.SHOWDOWN_ITEM_REGISTRY
                : null;
        if (registry == null) return null;
        Object value = registry.get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
