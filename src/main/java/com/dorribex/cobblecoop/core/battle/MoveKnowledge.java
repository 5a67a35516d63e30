/*
 * Sorts Cobblemon moves into doubles-battle roles and answers yes/no questions about them from
 * fixed name sets. Every lookup first passes the move name through id, so the entries must be
 * stored in the form RuleIds.showdown yields. classify walks the role sets in a fixed order and
 * returns the first hit, falling back to the move's base power. The other predicates each test a
 * single set, and fieldDuration reads a turn count from a map.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.dorribex.cobblecoop.core.rules.RuleIds;

import java.util.Map;
import java.util.Set;

final class MoveKnowledge {
	/**
	 * A name may sit in several sets, as ragepowder does in REDIRECTION and POWDER, or bulldoze in
	 * SPEED_CONTROL and FRIENDLY_FIRE, because the predicates test the sets separately; a name
	 * repeated within one Set.of call throws when the class initializes.
	 */
	private static final Set<String> PROTECTION = Set.of("protect", "detect", "kingsshield", "spikyshield",
			"banefulbunker", "obstruct", "silktrap", "burningbulwark", "endure", "maxguard"), REDIRECTION = Set
					.of("followme", "ragepowder", "spotlight"), ALLY_POWER = Set.of("helpinghand", "coaching", "decorate",
							"instruct", "afteryou"), TEAM_GUARD = Set.of("wideguard", "quickguard", "matblock",
									"craftyshield", "reflect", "lightscreen", "auroraveil", "safeguard", "mist"),
			SPEED_CONTROL = Set.of("tailwind", "trickroom", "thunderwave", "glare", "nuzzle", "icywind", "electroweb",
					"bulldoze", "scaryface", "stringshot", "quash"), ALLY_HEAL = Set.of("healpulse", "lifedew",
							"junglehealing", "lunarblessing", "floralhealing", "pollenpuff"), DISRUPTION = Set.of("fakeout",
									"taunt", "encore", "disable", "torment", "imprison", "haze", "clearsmog", "spore",
									"sleeppowder", "stunspore", "poisonpowder", "hypnosis", "sing", "yawn", "willowisp", "toxic",
									"toxicthread", "confuseray", "supersonic", "sweetkiss", "snarl", "partingshot", "chillingwater",
									"breakingswipe"), FIELD_CONTROL = Set.of("sunnyday", "raindance", "sandstorm", "snowscape",
											"electricterrain", "grassyterrain", "mistyterrain", "psychicterrain", "gravity", "wonderroom",
											"magicroom"), SETUP = Set.of("swordsdance", "nastyplot", "calmmind", "bulkup", "dragondance",
													"quiverdance", "shellsmash", "agility", "rockpolish", "irondefense", "amnesia", "coil",
													"workup", "growth", "bellydrum", "geomancy", "shiftgear"), POWDER = Set.of("ragepowder", "spore",
															"sleeppowder", "stunspore", "poisonpowder", "cottonspore"), FRIENDLY_FIRE = Set.of("earthquake",
																	"bulldoze", "surf", "discharge", "sludgewave", "boomburst", "petalblizzard", "lavaplume",
																	"teeterdance"), SELF_SACRIFICE = Set.of("explosion", "selfdestruct", "mistyexplosion", "finalgambit",
																			"memento", "healingwish", "lunardance"), HEAVY_RECOIL = Set.of("chloroblast", "mindblown", "steelbeam");
	/**
	 * Turn counts for moves that set up a lasting effect: tailwind lasts 4, every other listed
	 * entry 5; Map.ofEntries rejects a repeated key when the class initializes.
	 */
	private static final Map<String, Integer> FIELD_DURATION = Map.ofEntries(Map.entry("tailwind", 4), Map.entry("trickroom",
			5), Map.entry("sunnyday", 5), Map.entry("raindance", 5), Map.entry("sandstorm", 5), Map.entry("snowscape", 5),
			Map.entry("electricterrain", 5), Map.entry("grassyterrain", 5), Map.entry("mistyterrain", 5), Map.entry(
					"psychicterrain", 5), Map.entry("gravity", 5), Map.entry("wonderroom", 5), Map.entry("magicroom", 5),
			Map.entry("reflect", 5), Map.entry("lightscreen", 5), Map.entry("auroraveil", 5), Map.entry("safeguard", 5),
			Map.entry("mist", 5));

	private MoveKnowledge() {
	}

	/**
	 * Shared normalization step that every set and map lookup in this class goes through.
	 */
	static String id(String moveId) {
		return RuleIds.showdown(moveId);
	}

	/**
	 * Only the first matching set decides the role, so a name listed in two role sets takes the
	 * earlier one; trickroom, listed in SPEED_CONTROL, comes back as SPEED_CONTROL.
	 */
	static DoublesMoveRoles.Role classify(MoveTemplate move) {
		// A null move maps to OTHER rather than throwing.
		if (move == null) {
			return DoublesMoveRoles.Role.OTHER;
		}
		String id = id(move.getName());
		if (PROTECTION.contains(id)) {
			return DoublesMoveRoles.Role.PROTECTION;
		}
		if (REDIRECTION.contains(id)) {
			return DoublesMoveRoles.Role.REDIRECTION;
		}
		if (ALLY_POWER.contains(id)) {
			return DoublesMoveRoles.Role.ALLY_POWER;
		}
		if (TEAM_GUARD.contains(id)) {
			return DoublesMoveRoles.Role.TEAM_GUARD;
		}
		if (SPEED_CONTROL.contains(id)) {
			return DoublesMoveRoles.Role.SPEED_CONTROL;
		}
		if (ALLY_HEAL.contains(id)) {
			return DoublesMoveRoles.Role.ALLY_HEAL;
		}
		if (DISRUPTION.contains(id)) {
			return DoublesMoveRoles.Role.DISRUPTION;
		}
		if (FIELD_CONTROL.contains(id) || "trickroom".equals(id)) {
			return DoublesMoveRoles.Role.FIELD_CONTROL;
		}
		if (SETUP.contains(id)) {
			return DoublesMoveRoles.Role.SETUP;
		}
		// Unlisted moves split by base power: one with power 80 becomes ATTACK, one with power 0
		// becomes OTHER_STATUS.
		return move.getPower() > 0D ? DoublesMoveRoles.Role.ATTACK : DoublesMoveRoles.Role.OTHER_STATUS;
	}

	static boolean protection(String moveId) {
		return PROTECTION.contains(id(moveId));
	}

	static boolean powder(String moveId) {
		return POWDER.contains(id(moveId));
	}

	static boolean friendlyFire(String moveId) {
		return FRIENDLY_FIRE.contains(id(moveId));
	}

	static boolean selfSacrifice(String moveId) {
		return SELF_SACRIFICE.contains(id(moveId));
	}

	static boolean heavyRecoil(String moveId) {
		return HEAVY_RECOIL.contains(id(moveId));
	}

	/**
	 * A result of 0 also stands for moves with no entry, such as protect or wideguard, while
	 * tailwind gives 4.
	 */
	static int fieldDuration(String moveId) {
		return FIELD_DURATION.getOrDefault(id(moveId), 0);
	}
}
