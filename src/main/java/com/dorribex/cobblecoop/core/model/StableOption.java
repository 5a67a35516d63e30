package com.dorribex.cobblecoop.core.model;

/** Exposes a stable string id for serialization. */
public interface StableOption {
    /**
     * Each constant should return a fixed id, since serialization identifies values by it.
     */
    String serializedId();
}
