// Stand-in for Minecraft's NBT Tag: the type ids of tag values.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6, TAG_STRING = 8,
            TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11;

    byte getId();

    /** The type id of a plain value held in a compound or list. */
    static byte idOf(Object value) {
        if (value instanceof Tag tag) return tag.getId();
        if (value instanceof Byte || value instanceof Boolean) return TAG_BYTE;
        if (value instanceof Integer) return TAG_INT;
        if (value instanceof Long) return TAG_LONG;
        if (value instanceof Float) return TAG_FLOAT;
        if (value instanceof Double) return TAG_DOUBLE;
        if (value instanceof String) return TAG_STRING;
        if (value instanceof int[]) return TAG_INT_ARRAY;
        throw new IllegalArgumentException("Not a tag value: " + value);
    }
}
