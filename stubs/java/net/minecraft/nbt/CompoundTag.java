// Stand-in for Minecraft's CompoundTag: named values of the NBT types, with the game's defaults for missing
// keys. toJson/fromJson keep the types, for the world files of the stand-in host.
package net.minecraft.nbt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override public byte getId() { return TAG_COMPOUND; }

    /**
     * An exact type id is needed here; the game also accepts 99 for any numeric tag, which never
     * matches in this stub.
     */
    public boolean contains(String key, int type) { return values.containsKey(key) && Tag.idOf(values.get(key)) == type; }

    public void putInt(String key, int value) { values.put(key, value); }
    public void putLong(String key, long value) { values.put(key, value); }
    public void putString(String key, String value) { values.put(key, value); }
    public void putUUID(String key, UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        values.put(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }
    public Tag put(String key, Tag tag) { values.put(key, tag); return tag; }

    private Number number(String key) { return values.get(key) instanceof Number n ? n : 0; }
    public int getInt(String key) { return number(key).intValue(); }
    public long getLong(String key) { return number(key).longValue(); }
    public String getString(String key) { return values.get(key) instanceof String s ? s : ""; }
    /**
     * Returns a copy here; the game hands back the tag's own array, so writes to it change the
     * tag.
     */
    public int[] getIntArray(String key) { return values.get(key) instanceof int[] a ? a.clone() : new int[0]; }
    public boolean hasUUID(String key) { return values.get(key) instanceof int[] a && a.length == 4; }
    public UUID getUUID(String key) {
        int[] a = getIntArray(key);
        if (a.length != 4) throw new IllegalArgumentException("Not a UUID: " + key);
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }
    public CompoundTag getCompound(String key) { return values.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag getList(String key, int elementType) {
        return values.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType) ? list : new ListTag();
    }

    @Override public boolean equals(Object other) {
        // Equality compares JSON text, so key order matters here; the game's compounds are equal
        // whenever their entries are, in any order.
        return other instanceof CompoundTag tag && tag.toJson().equals(toJson());
    }
    @Override public int hashCode() { return toJson().hashCode(); }
    /**
     * toString gives this stub's JSON form, not the game's SNBT text.
     */
    @Override public String toString() { return toJson(); }

    public String toJson() { return toJsonObject().toString(); }

    JsonObject toJsonObject() {
        JsonObject json = new JsonObject();
        values.forEach((key, value) -> json.add(key, encode(value)));
        return json;
    }

    static JsonElement encode(Object value) {
        JsonArray pair = new JsonArray();
        pair.add(Tag.idOf(value));
        if (value instanceof CompoundTag c) pair.add(c.toJsonObject());
        else if (value instanceof ListTag l) pair.add(l.toJsonArray());
        else if (value instanceof int[] a) { JsonArray arr = new JsonArray(); for (int i : a) arr.add(i); pair.add(arr); }
        else if (value instanceof String s) pair.add(s);
        else pair.add((Number) value);
        return pair;
    }

    static Object decode(JsonElement element) {
        JsonArray pair = element.getAsJsonArray();
        JsonElement v = pair.get(1);
        return switch (pair.get(0).getAsByte()) {
            case TAG_BYTE -> v.getAsByte();
            case TAG_INT -> v.getAsInt();
            case TAG_LONG -> v.getAsLong();
            case TAG_FLOAT -> v.getAsFloat();
            case TAG_DOUBLE -> v.getAsDouble();
            case TAG_STRING -> v.getAsString();
            case TAG_INT_ARRAY -> { JsonArray a = v.getAsJsonArray(); int[] r = new int[a.size()]; for (int i = 0; i < r.length; i++) r[i] = a.get(i).getAsInt(); yield r; }
            case TAG_COMPOUND -> fromJsonObject(v.getAsJsonObject());
            case TAG_LIST -> ListTag.fromJsonArray(v.getAsJsonArray());
            default -> throw new IllegalArgumentException("Unknown tag type " + pair.get(0));
        };
    }

    static CompoundTag fromJsonObject(JsonObject json) {
        CompoundTag tag = new CompoundTag();
        json.entrySet().forEach(e -> tag.values.put(e.getKey(), decode(e.getValue())));
        return tag;
    }

    public static CompoundTag fromJson(String text) {
        return fromJsonObject(JsonParser.parseString(text).getAsJsonObject());
    }
}
