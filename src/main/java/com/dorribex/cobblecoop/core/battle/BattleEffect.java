/*
 * Maps normalized Showdown effect ids to a fixed set of known weather, terrain, field, side and
 * volatile effects. Lookup goes through the same normalize step that BattleEffectId and
 * BattleStatus use, so input spelling is handled in one place.
 */
package com.dorribex.cobblecoop.core.battle;

import com.dorribex.cobblecoop.core.rules.RuleIds;

/**
 * Known battle effects, each identified by its normalized Showdown id.
 */
enum BattleEffect {
    WEATHER_RAIN("weatherraindance"),
    WEATHER_PRIMORDIAL_SEA("weatherprimordialsea"),
    WEATHER_SUN("weathersunnyday"),
    WEATHER_DESOLATE_LAND("weatherdesolateland"),
    WEATHER_SAND("weathersandstorm"),
    WEATHER_SNOW("weathersnow"),
    /**
     * Hail and snow are separate constants with distinct ids, so one is never returned for the
     * other.
     */
    WEATHER_HAIL("weatherhail"),
    ELECTRIC_TERRAIN("electricterrain"),
    GRASSY_TERRAIN("grassyterrain"),
    PSYCHIC_TERRAIN("psychicterrain"),
    MISTY_TERRAIN("mistyterrain"),
    TRICK_ROOM("trickroom"),
    GRAVITY("gravity"),
    TAILWIND("tailwind"),
    REFLECT("reflect"),
    LIGHT_SCREEN("lightscreen"),
    AURORA_VEIL("auroraveil"),
    SAFEGUARD("safeguard"),
    MIST("mist"),
    CONFUSION("confusion"),
    YAWN("yawn"),
    INGRAIN("ingrain"),
    SMACK_DOWN("smackdown"),
    HELPING_HAND("helpinghand"),
    STEALTH_ROCK("stealthrock"),
    SPIKES("spikes"),
    TOXIC_SPIKES("toxicspikes"),
    STICKY_WEB("stickyweb");

    private final String showdownId;

    BattleEffect(String showdownId) {
        this.showdownId = showdownId;
    }

    String showdownId() {
        return showdownId;
    }

    /**
     * Normalizes the input, then scans the constants in declaration order. Unmatched ids return
     * null rather than a placeholder, so callers must handle null.
     */
    static BattleEffect fromShowdown(String id) {
        String normalized = normalize(id);
        for (BattleEffect effect : values()) {
            if (effect.showdownId.equals(normalized)) return effect;
        }
        return null;
    }

    static String normalize(String id) {
        // Delegates to RuleIds.showdown, which fixes what counts as equal ids for every lookup
        // here.
        return RuleIds.showdown(id);
    }
}
