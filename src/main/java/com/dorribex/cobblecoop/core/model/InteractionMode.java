/*
 * Enumerates interaction trigger modes, each with a numeric wire id and a string id for
 * serialization, plus cycling and lenient decoding.
 */
package com.dorribex.cobblecoop.core.model;

/** Which click, if any, triggers the interaction; unknown wire ids fall back to sneak-right-click. */
public enum InteractionMode implements StableOption {
    SNEAK_RIGHT_CLICK(0, "sneak_right_click"),
    RIGHT_CLICK(1, "right_click"),
    DISABLED(2, "disabled");

    /**
     * The network id is set per constant, so reordering the declarations does not change it.
     */
    private final int wireId;
    private final String serializedId;

    InteractionMode(int wireId, String serializedId) {
        this.wireId = wireId;
        this.serializedId = serializedId;
    }

    @Override
    public String serializedId() {
        return serializedId;
    }

    public int wireId() {
        return wireId;
    }

    /**
     * Cycles through the three modes in declaration order, wrapping back to the first.
     */
    public InteractionMode next() {
        return switch (this) {
            case SNEAK_RIGHT_CLICK -> RIGHT_CLICK;
            case RIGHT_CLICK -> DISABLED;
            case DISABLED -> SNEAK_RIGHT_CLICK;
        };
    }

    public static InteractionMode fromWire(int value) {
        for (InteractionMode mode : values()) if (mode.wireId == value) return mode;
        return SNEAK_RIGHT_CLICK;
    }
}
