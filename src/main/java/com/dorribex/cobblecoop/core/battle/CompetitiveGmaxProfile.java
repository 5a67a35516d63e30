/*
 * Gives fixed secondary-value scores for G-Max moves, a few adjusted by attack category or
 * favorability, and returns 0 for any unlisted name.
 */
package com.dorribex.cobblecoop.core.battle;

final class CompetitiveGmaxProfile {
  private CompetitiveGmaxProfile() {}

  /**
   * The 0 default is the signal CompetitiveDynamaxHorizon uses to fall back to the integration's
   * value.
   */
  static double secondary(String moveName, boolean physical, double favorability) {
    return switch (DoublesMoveRoles.normalize(moveName)) {
      case "gmaxwildfire", "gmaxvinelash", "gmaxcannonade", "gmaxvolcalith" -> 2.65D;
      // The favorability bonus is capped at 0.45. For example, favorability 1.0 gives 2.35 + 0.30
      // = 2.65, and the cap is reached at 1.5.
      case "gmaxresonance" -> 2.35D + Math.min(0.45D, favorability * 0.30D);
      case "gmaxfinale" -> 2.10D + Math.min(0.50D, favorability * 0.35D);
      case "gmaxvoltcrash", "gmaxstunshock", "gmaxmalodor" -> 1.90D;
      case "gmaxsmite", "gmaxterror", "gmaxsnooze" -> 1.55D;
      case "gmaxsteelsurge", "gmaxstonesurge" -> 1.65D;
      case "gmaxchistrike" -> physical ? 1.80D : 1.15D;
      case "gmaxfoamburst", "gmaxtartness" -> 1.55D;
      case "gmaxsweetness" -> 1.25D;
      case "gmaxcentiferno", "gmaxsandblast" -> 1.35D;
      case "gmaxreplenish" -> 1.20D;
      case "gmaxwindrage" -> 1.10D;
      case "gmaxgravitas" -> 0.95D;
      case "gmaxdepletion", "gmaxmeltdown", "gmaxcuddle" -> 0.85D;
      case "gmaxbefuddle" -> 0.65D;
      case "gmaxdrumsolo", "gmaxfireball", "gmaxhydrosnipe", "gmaxoneblow", "gmaxrapidflow" ->
          1.15D;
      case "gmaxgoldrush" -> 0.25D;
      default -> 0D;
    };
  }
}
