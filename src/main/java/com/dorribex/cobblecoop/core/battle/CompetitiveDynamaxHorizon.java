/*
 * Scores the secondary, non-damage value of Dynamax and Gigantamax moves. secondary gives each
 * move a score from a fixed table, using CompetitiveGmaxProfile for G-Max moves and
 * MegaShowdownIntegration's tactical value as the fallback. value adds a move's own score to the
 * two best scores among the other moves in the moveset.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.dorribex.cobblecoop.compat.megashowdown.MegaShowdownIntegration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class CompetitiveDynamaxHorizon {
  private CompetitiveDynamaxHorizon() {}

  /**
   * Other moves count with weights 0.55 and 0.35, and the total is clamped to 0 to 4. Example: own
   * 1.9 with others 2.5, 1.45 and 0.9 gives 1.9 + 1.375 + 0.5075 = 3.7825. Moves are excluded by
   * reference, so a separate template with the same name still counts.
   */
  static double value(
      MoveTemplate move, List<MoveTemplate> moveset, boolean physical, double favorability) {
    if (move == null) return 0D;
    double ownValue = secondary(move.getName(), physical, favorability);
    List<Double> others = new ArrayList<>();
    for (MoveTemplate other : moveset) {
      if (other != null && other != move) {
        others.add(secondary(other.getName(), physical, favorability));
      }
    }
    others.sort(Comparator.reverseOrder());
    double value = ownValue;
    if (!others.isEmpty()) value += others.get(0) * 0.55D;
    if (others.size() >= 2) value += others.get(1) * 0.35D;
    return Math.max(0D, Math.min(4D, value));
  }

  static double secondary(String moveName, boolean physical, double favorability) {
    String move = DoublesMoveRoles.normalize(moveName);
    // A G-Max profile result of 0 means the move is not listed, so the integration's value is used
    // instead.
    if (move.startsWith("gmax")) {
      double official = CompetitiveGmaxProfile.secondary(moveName, physical, favorability);
      return official != 0D
          ? official
          : MegaShowdownIntegration.moveEffect(moveName).tacticalValue();
    }
    return switch (move) {
      case "maxairstream" -> 2.50D;
      case "maxknuckle" -> physical ? 1.90D : 0.80D;
      case "maxooze" -> physical ? 0.80D : 1.90D;
      // Favorability is capped at 1, keeping these between 1.35 and 2.0.
      case "maxsteelspike", "maxquake" -> 1.35D + Math.min(1D, favorability) * 0.65D;
      case "maxwyrmwind", "maxflutterby" -> 1.45D;
      case "maxstrike" -> 1.40D;
      case "maxdarkness" -> physical ? 0.65D : 1.35D;
      case "maxphantasm" -> physical ? 1.35D : 0.65D;
      case "maxflare", "maxgeyser", "maxrockfall", "maxhailstorm", "maxlightning",
          "maxovergrowth", "maxmindstorm", "maxstarfall" ->
          0.90D;
      // Max Guard is worth much more once favorability reaches 0.70.
      case "maxguard" -> favorability >= 0.70D ? 1.50D : 0.35D;
      default -> MegaShowdownIntegration.moveEffect(moveName).tacticalValue();
    };
  }
}
