/*
 * Estimates how much damage one battle Pokémon's move would deal to another. It uses the level,
 * power, attack and defence damage formula, adjusted for stat stages, burn, abilities, items,
 * weather, terrain, screens, spread targeting and Helping Hand. The public overloads choose the
 * move type, the STAB multiplier and which side is fully known, then all pass into one private
 * estimate that builds the stats, a base figure and a product of modifiers. For a side that is not
 * known, stats, types and item come from the battle's public state in CompetitiveBattleKnowledge,
 * found through the Pokémon's active PNX slot. The returned Estimate holds minimum and expected
 * damage plus hit chance, and can score a target.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.MoveTarget;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.core.rules.RuleIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

final class CompetitiveDamageEstimator {
  private CompetitiveDamageEstimator() {}

  /**
   * Builds the defender's real types as showdown ids and delegates; a null defender leaves the
   * list empty, but the next overload then returns NONE anyway.
   */
  static Estimate estimate(BattlePokemon attacker, BattlePokemon defender, MoveTemplate move) {
    List<String> types = new ArrayList<>(2);
    if (defender != null) {
      for (var type : defender.getEffectedPokemon().getTypes()) types.add(type.showdownId());
    }
    return estimate(attacker, defender, move, types);
  }

  /**
   * Full-knowledge estimate: the type is the move's effective type for this attacker, STAB is 1.5
   * when the attacker really has that type, and both abilities come from the real Pokémon. Callers
   * may pass defender types that differ from the real ones.
   */
  static Estimate estimate(
      BattlePokemon attacker,
      BattlePokemon defender,
      MoveTemplate move,
      Iterable<String> defenderTypes) {
    if (attacker == null || defender == null || move == null) return Estimate.NONE;
    var attackerPokemon = attacker.getEffectedPokemon();
    var type = move.getEffectiveElementalType(attackerPokemon).getName();
    return estimate(
        attacker,
        defender,
        move,
        defenderTypes,
        type,
        hasType(attackerPokemon, type) ? 1.5D : 1.0D,
        true,
        true,
        attackerPokemon.getAbility().getName(),
        defender.getEffectedPokemon().getAbility().getName());
  }

  /**
   * For an unknown attacker, the type is inferred from the observed ability through
   * publicMoveType. STAB is then checked, ignoring case, against public types: the revealed tera
   * type if there is one, otherwise the species profile types.
   */
  static Estimate estimatePublic(
      BattlePokemon attacker,
      BattlePokemon defender,
      MoveTemplate move,
      Iterable<String> defenderTypes,
      boolean attackerKnown,
      boolean defenderKnown,
      String observedAttackerAbility,
      String observedDefenderAbility) {
    if (attacker == null || defender == null || move == null) return Estimate.NONE;
    var attackerPokemon = attacker.getEffectedPokemon();
    String type =
        attackerKnown
            ? move.getEffectiveElementalType(attackerPokemon).getName()
            : publicMoveType(move, observedAttackerAbility);
    boolean stab =
        attackerKnown
            ? hasType(attackerPokemon, type)
            : publicTypes(attacker).stream().anyMatch(entry -> entry.equalsIgnoreCase(type));
    return estimate(
        attacker,
        defender,
        move,
        defenderTypes,
        type,
        stab ? 1.5D : 1.0D,
        attackerKnown,
        defenderKnown,
        observedAttackerAbility,
        observedDefenderAbility);
  }

  /**
   * Tera Blast takes the tera type. STAB is 2.0 when the move matches both the tera type and an
   * original type, 1.5 when it matches only one, and 1.0 otherwise. For example, a Fire Pokémon
   * that terastallized to Water and uses a Fire move still gets 1.5.
   */
  static Estimate estimateAfterTera(
      BattlePokemon attacker, BattlePokemon defender, MoveTemplate move, String teraType) {
    if (attacker == null || defender == null || move == null || teraType == null) {
      return Estimate.NONE;
    }
    var attackerPokemon = attacker.getEffectedPokemon();
    String type =
        "terablast".equals(normalize(move.getName()))
            ? teraType
            : move.getEffectiveElementalType(attackerPokemon).getName();
    boolean originalType = hasType(attackerPokemon, type);
    boolean tera = normalize(type).equals(normalize(teraType));
    double stab = tera ? (originalType ? 2.0D : 1.5D) : (originalType ? 1.5D : 1.0D);
    List<String> defenderTypes = new ArrayList<>(2);
    for (var defenderType : defender.getEffectedPokemon().getTypes())
      defenderTypes.add(defenderType.showdownId());
    return estimate(
        attacker,
        defender,
        move,
        defenderTypes,
        type,
        stab,
        true,
        true,
        attackerPokemon.getAbility().getName(),
        defender.getEffectedPokemon().getAbility().getName());
  }

  /**
   * Same STAB logic as estimateAfterTera, but the defender is treated as unknown, so its stats and
   * item come from public state and its ability from the observed value.
   */
  static Estimate estimateAfterTeraPublic(
      BattlePokemon attacker,
      BattlePokemon defender,
      MoveTemplate move,
      String teraType,
      String observedDefenderAbility) {
    if (attacker == null || defender == null || move == null || teraType == null) {
      return Estimate.NONE;
    }
    var attackerPokemon = attacker.getEffectedPokemon();
    String type =
        "terablast".equals(normalize(move.getName()))
            ? teraType
            : move.getEffectiveElementalType(attackerPokemon).getName();
    boolean originalType = hasType(attackerPokemon, type);
    boolean tera = normalize(type).equals(normalize(teraType));
    double stab = tera ? (originalType ? 2.0D : 1.5D) : (originalType ? 1.5D : 1.0D);
    List<String> defenderTypes = new ArrayList<>(2);
    for (var defenderType : defender.getEffectedPokemon().getTypes()) {
      defenderTypes.add(defenderType.showdownId());
    }
    return estimate(
        attacker,
        defender,
        move,
        defenderTypes,
        type,
        stab,
        true,
        false,
        attackerPokemon.getAbility().getName(),
        observedDefenderAbility);
  }

  /**
   * A move with power 0 or less, such as a status move, returns NONE before any stats are read.
   */
  private static Estimate estimate(
      BattlePokemon attacker,
      BattlePokemon defender,
      MoveTemplate move,
      Iterable<String> defenderTypes,
      String type,
      double stab,
      boolean attackerKnown,
      boolean defenderKnown,
      String observedAttackerAbility,
      String observedDefenderAbility) {
    if (attacker == null || defender == null || move == null || move.getPower() <= 0) {
      return Estimate.NONE;
    }
    var mon = attacker.getEffectedPokemon();
    var defenderMon = defender.getEffectedPokemon();
    // Any category name other than "special", compared ignoring case, is handled as physical.
    boolean special = "special".equalsIgnoreCase(move.getDamageCategory().getName());
    var atkStat = special ? Stats.SPECIAL_ATTACK : Stats.ATTACK;
    var defStat = special ? Stats.SPECIAL_DEFENCE : Stats.DEFENCE;
    // Each stat is floored at 1 before its stage multiplier, so an unresolved public stat of 1 or
    // a zero stat can never make defence zero and cause a divide by zero.
    double attack =
        Math.max(1D, battleStat(attacker, mon, atkStat, attackerKnown))
            * CompetitiveBattleMath.stageMultiplier(
                attacker.getStatChanges().getOrDefault(atkStat, 0));
    double defence =
        Math.max(1D, battleStat(defender, defenderMon, defStat, defenderKnown))
            * CompetitiveBattleMath.stageMultiplier(
                defender.getStatChanges().getOrDefault(defStat, 0));
    String attackerAbility = normalize(observedAttackerAbility);
    String defenderAbility = normalize(observedDefenderAbility);
    // These attacker abilities turn off Fur Coat, Ice Scales, Marvel Scale and Multiscale, and are
    // passed on to defensiveAbilityMultiplier.
    boolean ignoresDefenderAbility =
        Set.of("moldbreaker", "teravolt", "turboblaze").contains(attackerAbility);
    String attackerItem = heldItem(attacker, attackerKnown);
    String defenderItem = heldItem(defender, defenderKnown);
    // Burn is read from the attacker's real status even in public mode.
    int burn =
        mon.getStatus() != null
                && BattleStatus.fromShowdown(mon.getStatus().getStatus().getShowdownName())
                    == BattleStatus.BURN
            ? 1
            : 0;
    if (!special && ("hugepower".equals(attackerAbility) || "purepower".equals(attackerAbility))) {
      attack *= 2.0D;
    }
    attack *= CompetitiveItemModifiers.attackStat(attackerItem, special);
    defence *= CompetitiveItemModifiers.defenceStat(defenderItem, special);
    // Burn halves physical attack unless the ability is Guts. A Guts user with any status, burned
    // or not, gets 1.5x instead.
    if (burn != 0 && !special && !"guts".equals(attackerAbility)) attack *= 0.5D;
    else if (!special && "guts".equals(attackerAbility) && mon.getStatus() != null) attack *= 1.5D;
    if (!ignoresDefenderAbility
        && ((!special && "furcoat".equals(defenderAbility))
            || (special && "icescales".equals(defenderAbility)))) {
      defence *= 2.0D;
    }
    if (!ignoresDefenderAbility
        && !special
        && "marvelscale".equals(defenderAbility)
        && defenderMon.getStatus() != null) {
      defence *= 1.5D;
    }
    double effectiveness = CompetitiveBattleMath.typeMultiplier(type, defenderTypes);
    double abilityMultiplier =
        CompetitiveBattleMath.defensiveAbilityMultiplier(
            type,
            observedDefenderAbility,
            effectiveness,
            ignoresDefenderAbility);
    int attackerAccuracy = attacker.getStatChanges().getOrDefault(Stats.ACCURACY, 0);
    int defenderEvasion = defender.getStatChanges().getOrDefault(Stats.EVASION, 0);
    // Base hit chance is scaled by the net stage (attacker accuracy minus defender evasion), then
    // capped at 1.
    double stageAccuracy =
        CompetitiveBattleMath.hitChance(move.getAccuracy())
            * CompetitiveBattleMath.accuracyStageMultiplier(
                attackerAccuracy - defenderEvasion);
    double accuracy = Math.min(1.0D, stageAccuracy);
    // Example: level 50, power 80, attack 100, defence 100 gives (20 + 2) * 80 * 100 / 100 / 50 +
    // 2 = 37.2.
    double base =
        ((2D * mon.getLevel() / 5D) + 2D) * move.getPower() * attack / defence / 50D + 2D;
    double modifiers =
        effectiveness
            * abilityMultiplier
            * battleModifier(
                attacker,
                defender,
                move,
                type,
                special,
                attackerAbility,
                defenderAbility,
                attackerItem,
                defenderItem,
                attackerKnown,
                defenderKnown)
            * CompetitiveItemModifiers.damage(attackerItem, special, effectiveness);
    // Adaptability upgrades only an exact 1.5 STAB; a tera double match already at 2.0 stays 2.0.
    if ("adaptability".equals(attackerAbility) && stab == 1.5D) stab = 2.0D;
    // Multiscale halves damage only while the defender is at full health.
    if (!ignoresDefenderAbility
        && "multiscale".equals(defenderAbility)
        && defender.getHealth() == defender.getMaxHealth()) {
      modifiers *= 0.5D;
    }
    // Continuing the example, modifiers of 1.5 give a minimum of 37.2 * 1.5 * 0.85 = 47.43 and an
    // expected value of 51.615 times the hit chance.
    modifiers *= stab;
    // Minimum uses the lowest damage roll; expected uses the mean roll scaled by hit chance.
    return new Estimate(
        base * modifiers * 0.85D,
        base * modifiers * 0.925D * accuracy,
        accuracy,
        effectiveness * abilityMultiplier,
        stab > 1.0D);
  }

  /**
   * Checks the Pokémon's own species types, not a tera type, against the showdown id of the given
   * type.
   */
  private static boolean hasType(Pokemon pokemon, String type) {
    for (var existing : pokemon.getTypes()) {
      if (existing.showdownId().equals(normalize(type))) return true;
    }
    return false;
  }

  /**
   * Returns a neutral 1 when the attacker has no actor or battle. Otherwise it multiplies the
   * weather, terrain, screen, spread and Helping Hand factors from the battle's public state.
   */
  private static double battleModifier(
      BattlePokemon attacker,
      BattlePokemon defender,
      MoveTemplate move,
      String type,
      boolean special,
      String attackerAbility,
      String defenderAbility,
      String attackerItem,
      String defenderItem,
      boolean attackerKnown,
      boolean defenderKnown) {
    var pokeBattle = attacker.getActor() == null ? null : attacker.getActor().getBattle();
    if (pokeBattle == null) return 1D;
    var state = CompetitiveBattleKnowledge.state(pokeBattle);
    double result = 1D;
    String moveType = normalize(type);
    // Rain is checked first, so if both rain and sun flags were active, rain's water 1.5x and fire
    // 0.5x would apply.
    if (state.fieldActive(BattleEffect.WEATHER_RAIN)
        || state.fieldActive(BattleEffect.WEATHER_PRIMORDIAL_SEA)) {
      if ("water".equals(moveType)) result *= 1.5D;
      if ("fire".equals(moveType)) result *= 0.5D;
    } else if (state.fieldActive(BattleEffect.WEATHER_SUN)
        || state.fieldActive(BattleEffect.WEATHER_DESOLATE_LAND)) {
      if ("fire".equals(moveType)) result *= 1.5D;
      if ("water".equals(moveType)) result *= 0.5D;
    }
    boolean attackerGrounded = grounded(attacker, attackerAbility, attackerItem, attackerKnown);
    boolean defenderGrounded = grounded(defender, defenderAbility, defenderItem, defenderKnown);
    result *=
        CompetitiveTerrainModifiers.damage(
            move.getName(),
            moveType,
            move.getPriority(),
            attackerGrounded,
            defenderGrounded,
            state.fieldActive(BattleEffect.ELECTRIC_TERRAIN),
            state.fieldActive(BattleEffect.GRASSY_TERRAIN),
            state.fieldActive(BattleEffect.PSYCHIC_TERRAIN),
            state.fieldActive(BattleEffect.MISTY_TERRAIN));
    // The defender's side comes from its slot id. Aurora Veil reduces either category, and even
    // with several screens up the 2/3 factor is applied only once.
    String defenderPNX = activePnx(pokeBattle, defender);
    String defenderSide = BattleSlotId.sideOf(defenderPNX);
    if ((special && state.sideActive(defenderSide, BattleEffect.LIGHT_SCREEN))
        || (!special && state.sideActive(defenderSide, BattleEffect.REFLECT))
        || state.sideActive(defenderSide, BattleEffect.AURORA_VEIL)) {
      result *= 2.0D / 3.0D;
    }
    var target = move.getTarget();
    // The spread reduction applies only when more than one living opponent is active.
    if ((target == MoveTarget.allAdjacentFoes || target == MoveTarget.allAdjacent)
        && opposingActiveCount(pokeBattle, attacker) > 1) {
      result *= 0.75D;
    }
    // Helping Hand is looked up as a volatile effect on the attacker's own slot.
    if (state.hasVolatile(activePnx(pokeBattle, attacker), BattleEffect.HELPING_HAND)) result *= 1.5D;
    return result;
  }

  /**
   * Grounded means not Flying, by real types when known or public types otherwise, with no
   * Levitate ability and no Air Balloon item. An empty public type list counts as grounded.
   */
  private static boolean grounded(
      BattlePokemon pokemon, String ability, String item, boolean knownState) {
    return (knownState
            ? !hasType(pokemon.getEffectedPokemon(), "flying")
            : publicTypes(pokemon).stream().noneMatch(entry -> "flying".equals(normalize(entry))))
        && !"levitate".equals(normalize(ability))
        && !"airballoon".equals(normalize(item));
  }

  /**
   * Matches active slots by UUID and returns an empty string when the Pokémon is not currently
   * active.
   */
  private static String activePnx(PokemonBattle battle, BattlePokemon pokemon) {
    for (var active : battle.getActivePokemon()) {
      if (active.hasPokemon() && active.getBattlePokemon().getUuid().equals(pokemon.getUuid())) {
        return active.getPNX();
      }
    }
    return "";
  }

  /**
   * When known, returns the held item's registry path; otherwise it returns only an item the
   * public state has revealed. It returns an empty string when there is no item or no battle, and
   * the item modifiers then treat that as no bonus.
   */
  private static String heldItem(BattlePokemon pokemon, boolean knownState) {
    if (pokemon == null) return "";
    if (knownState) {
      var held = pokemon.getEffectedPokemon().heldItem();
      return held.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(held.getItem()).getPath();
    }
    var battle = pokemon.getActor() == null ? null : pokemon.getActor().getBattle();
    if (battle == null) return "";
    return CompetitiveBattleKnowledge.state(battle)
        .knownItem(activePnx(battle, pokemon))
        .orElse("");
  }

  /**
   * Counts living active Pokémon not allied with the attacker's slot. If the attacker is not
   * active it returns 1, so the spread penalty does not apply.
   */
  private static int opposingActiveCount(PokemonBattle battle, BattlePokemon attacker) {
    ActiveBattlePokemon self = null;
    for (var active : battle.getActivePokemon()) {
      if (active.hasPokemon() && active.getBattlePokemon().getUuid().equals(attacker.getUuid())) {
        self = active;
        break;
      }
    }
    if (self == null) return 1;
    int count = 0;
    for (var active : battle.getActivePokemon()) {
      if (!self.isAllied(active) && active.hasPokemon() && active.isAlive()) count++;
    }
    return count;
  }

  /**
   * When known, the five listed stats come from the real Pokémon, and any other stat falls
   * through. Otherwise the stat is read from the resolved public species profile; 1 is used when
   * nothing resolves, which the caller's floor keeps usable.
   */
  private static double battleStat(
      BattlePokemon battlePokemon,
      Pokemon mon,
      Stat stat,
      boolean knownState) {
    if (knownState) {
      if (stat == Stats.ATTACK) return mon.getAttack();
      if (stat == Stats.DEFENCE) return mon.getDefence();
      if (stat == Stats.SPECIAL_ATTACK) return mon.getSpecialAttack();
      if (stat == Stats.SPECIAL_DEFENCE) return mon.getSpecialDefence();
      if (stat == Stats.SPEED) return mon.getSpeed();
    }
    var pokeBattle = battlePokemon.getActor() == null ? null : battlePokemon.getActor().getBattle();
    if (pokeBattle != null) {
      String pokePnx = activePnx(pokeBattle, battlePokemon);
      return CompetitiveBattleKnowledge.state(pokeBattle)
          .publicActive(pokePnx)
          .flatMap(CompetitivePublicSpecies::resolve)
          .map(profile -> (double) profile.stat(stat))
          .orElse(1D);
    }
    return 1D;
  }

  /**
   * A revealed tera type replaces the species types entirely. The list is empty when there is no
   * battle or no resolvable profile.
   */
  private static List<String> publicTypes(BattlePokemon pokemon) {
    var battle = pokemon.getActor() == null ? null : pokemon.getActor().getBattle();
    if (battle == null) return List.of();
    String pnx = activePnx(battle, pokemon);
    PublicBattleState state = CompetitiveBattleKnowledge.state(battle);
    var tera = state.teraType(pnx);
    if (tera.isPresent()) return List.of(tera.orElseThrow());
    var profile =
        state.publicActive(pnx).flatMap(CompetitivePublicSpecies::resolve);
    return profile.isPresent() ? profile.orElseThrow().types() : List.of();
  }

  /**
   * Only damaging Normal moves are retyped by Pixilate, Aerilate, Refrigerate or Galvanize; every
   * other move keeps its base type.
   */
  private static String publicMoveType(MoveTemplate move, String ability) {
    String base = move.getElementalType().showdownId();
    if (!"normal".equals(normalize(base)) || move.getPower() <= 0D) return base;
    return switch (normalize(ability)) {
      case "pixilate" -> "fairy";
      case "aerilate" -> "flying";
      case "refrigerate" -> "ice";
      case "galvanize" -> "electric";
      default -> base;
    };
  }

  /**
   * Every ability, item and type comparison in this class goes through this method so values match
   * the showdown-style ids in the literals.
   */
  private static String normalize(String value) {
    return RuleIds.showdown(value);
  }

  record Estimate(
      double minimumDamage,
      double expectedDamage,
      double hitChance,
      double effectiveness,
      boolean stab) {
    /**
     * Zero damage with neutral effectiveness, so targetScore gives a low score but not the
     * immunity penalty.
     */
    static final Estimate NONE = new Estimate(0D, 0D, 1D, 1D, false);

    /**
     * A knockout counts as likely only with at least 80% to hit and a minimum roll that covers the
     * remaining HP.
     */
    boolean likelyKnockout(int healthPoints) {
      return hitChance >= 0.80D && minimumDamage >= healthPoints;
    }

    /**
     * Immunity returns -10000 so such a target ranks below any other. Otherwise, for example, 60
     * expected damage on 100 of 200 HP at 2x effectiveness with no KO scores 1.8 + 0 + 0.5 + 0.5 =
     * 2.8.
     */
    double targetScore(int healthPoints, int maxHealthPoints) {
      if (effectiveness == 0D) return -10_000D;
      return expectedDamage / Math.max(1D, healthPoints) * 3.0D
              + (likelyKnockout(healthPoints) ? 4.0D : 0.0D)
              + (1.0D - ((double) healthPoints / Math.max(1, maxHealthPoints)))
              + Math.min(2.0D, effectiveness) * 0.25D;
    }
  }
}
