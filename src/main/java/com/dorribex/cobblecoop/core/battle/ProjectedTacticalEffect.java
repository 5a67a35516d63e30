/*
 * Tags each projected tactical marker with its own BattleEffectId, built once per constant from a
 * cobblecoop_-prefixed string.
 */
package com.dorribex.cobblecoop.core.battle;

/**
 * Marker effect ids for projected tactical state.
 */
enum ProjectedTacticalEffect {
	ALLIED_SPEED_CONTROL("cobblecoop_allied_speed_control"), FIELD_CONTROL("cobblecoop_field_control"), TEAM_GUARD(
			"cobblecoop_team_guard"), REDIRECTION("cobblecoop_redirection"), ALLY_POWER("cobblecoop_ally_power");

	private final BattleEffectId id;

	ProjectedTacticalEffect(String id) {
		this.id = BattleEffectId.of(id);
	}

	/**
	 * Returns the same instance on each call.
	 */
	BattleEffectId id() {
		return id;
	}
}
