package com.dorribex.cobblecoop.core.rules;

import java.util.OptionalDouble;

/** Looks up the effectiveness multiplier of an attacking type against a defending type. */
@FunctionalInterface
public interface TypeChartProvider {
    /**
     * An empty result means the provider has no value for this pair.
     */
    OptionalDouble multiplier(String attackingType, String defendingType);
}
