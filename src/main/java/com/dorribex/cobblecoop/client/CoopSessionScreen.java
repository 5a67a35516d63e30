package com.dorribex.cobblecoop.client;

/** Screens bound to one server session. */
public interface CoopSessionScreen {
    /**
     * Matched against incoming payload session ids to decide whether the open screen should be
     * updated or closed.
     */
    long cobblecoop$sessionId();
}
