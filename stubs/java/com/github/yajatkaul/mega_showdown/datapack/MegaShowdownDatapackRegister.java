// Stand-in for Mega Showdown's MegaShowdownDatapackRegister: its data-pack registries (mega stones, Z-Crystals and Showdown items by item id, G-Max entries by id). Each is null until Mega Showdown has loaded its data.
package com.github.yajatkaul.mega_showdown.datapack;

import com.github.yajatkaul.mega_showdown.api.codec.ShowdownItem;
import com.github.yajatkaul.mega_showdown.api.codec.ZCrystal;
import com.github.yajatkaul.mega_showdown.gimmick.MaxGimmick;
import com.github.yajatkaul.mega_showdown.gimmick.MegaGimmick;

import net.minecraft.core.Registry;

public final class MegaShowdownDatapackRegister {
    public static Registry<MegaGimmick> MEGA_REGISTRY;
    public static Registry<ZCrystal> Z_CRYSTAL_ITEM_REGISTRY;
    public static Registry<MaxGimmick> GMAX_REGISTRY;
    public static Registry<ShowdownItem> SHOWDOWN_ITEM_REGISTRY;

    private MegaShowdownDatapackRegister() {}
}
