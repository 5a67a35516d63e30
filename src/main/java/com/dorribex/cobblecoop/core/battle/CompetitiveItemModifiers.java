/*
 * Supplies held-item multipliers to the damage estimator. Choice items and Assault Vest scale the
 * attack or defence stat, while damage gives a factor for the final modifiers. An empty or
 * unlisted item name always gives 1.
 */
package com.dorribex.cobblecoop.core.battle;

final class CompetitiveItemModifiers {
  private CompetitiveItemModifiers() {}

  static double attackStat(String rawItem, boolean special) {
    String item = DoublesMoveRoles.normalize(rawItem);
    if (!special && "choiceband".equals(item)) return 1.5D;
    if (special && "choicespecs".equals(item)) return 1.5D;
    return 1D;
  }

  static double defenceStat(String rawItem, boolean special) {
    String item = DoublesMoveRoles.normalize(rawItem);
    return special && "assaultvest".equals(item) ? 1.5D : 1D;
  }

  /**
   * Only one item is checked, so at most one of these branches matches. Expert Belt's 1.2x needs
   * the pure type effectiveness above 1, meaning super effective.
   */
  static double damage(String rawItem, boolean special, double effectiveness) {
    String item = DoublesMoveRoles.normalize(rawItem);
    double multiplier = 1D;
    if ("lifeorb".equals(item)) multiplier *= 1.3D;
    if (!special && "muscleband".equals(item)) multiplier *= 1.1D;
    if (special && "wiseglasses".equals(item)) multiplier *= 1.1D;
    if ("expertbelt".equals(item) && effectiveness > 1D) multiplier *= 1.2D;
    return multiplier;
  }
}
