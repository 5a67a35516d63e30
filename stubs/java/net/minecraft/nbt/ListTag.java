// Stand-in for Minecraft's ListTag: an ordered list of tag values of one type.
package net.minecraft.nbt;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    private final List<Object> values = new ArrayList<>();

    @Override public byte getId() { return TAG_LIST; }
    public int size() { return values.size(); }
    public boolean isEmpty() { return values.isEmpty(); }
    public byte getElementType() { return values.isEmpty() ? TAG_END : Tag.idOf(values.getFirst()); }

    /**
     * Any tag type is accepted here; the game's list refuses a tag whose type differs from its
     * elements.
     */
    public boolean add(Tag tag) { return values.add(tag); }
    public CompoundTag getCompound(int index) {
        return index >= 0 && index < values.size() && values.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    JsonArray toJsonArray() {
        JsonArray array = new JsonArray();
        for (Object v : values) array.add(CompoundTag.encode(v));
        return array;
    }

    static ListTag fromJsonArray(JsonArray array) {
        ListTag list = new ListTag();
        array.forEach(e -> list.values.add(CompoundTag.decode(e)));
        return list;
    }
}
