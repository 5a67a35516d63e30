/*
 * Decides whether a battler should add an in-battle gimmick (Mega Evolution, Ultra Burst, Z-Power,
 * Dynamax or Terastallization) to a move it has already chosen. preview scores each gimmick the
 * moveset offers in a fixed order and keeps the strictly highest-scoring usable plan. applyPlan
 * then writes the winner's id into the move response and keeps it only if the response still
 * validates. Each score compares estimated damage dealt and taken now against the projected state
 * after the gimmick, using the public estimators. Form changes also weigh base-stat, STAB and
 * ability swings, and improve runs both steps in one call.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.InBattleGimmickMove;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.MoveTarget;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.compat.megashowdown.MegaShowdownIntegration;
import com.dorribex.cobblecoop.core.CoopDebug;
import com.dorribex.cobblecoop.core.rules.RuleIds;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/**
 * Scores the available in-battle gimmicks for an already selected move and
 * keeps the highest-scoring usable one.
 */
final class CompetitiveGimmickPlanner {
    /**
     * Lowest Tera score that is accepted; scoreTera compares with >=, so a score of exactly 2.5
     * counts as usable.
     */
    private static final double TERA_THRESHOLD = 2.5D;

    /**
     * Holds only static helpers, so the constructor is private and empty.
     */
    private CompetitiveGimmickPlanner() {
    }

    /**
     * Convenience entry point: builds the plan and applies it at once; returns true only when a
     * gimmick was set on the response and passed validation.
     */
    static boolean improve(ActiveBattlePokemon activePokemon, PokemonBattle battle,
                           ShowdownMoveset moveset, InBattleMove move, MoveTemplate template,
                           MoveActionResponse response) {
        // preview runs first so that applyPlan receives a finished plan; a NONE plan makes
        // applyPlan return false without touching the response.
        return applyPlan(activePokemon, battle, moveset, response,
                preview(activePokemon, moveset, move, template, response));
    }

    /**
     * Read-only scoring: nothing on the response is changed here, so callers may inspect the plan
     * before deciding to apply it.
     */
    static GimmickPlan preview(ActiveBattlePokemon activePokemon, ShowdownMoveset moveset,
                               InBattleMove move, MoveTemplate template,
                               MoveActionResponse response) {
        // Without a battler, move or template there is nothing to score, so the NONE plan (use
        // false, score -10) is returned.
        if (!activePokemon.hasPokemon() || move == null || template == null)
            return GimmickPlan.NONE;

        GimmickPlan plan = GimmickPlan.NONE;

        // Mega is assigned directly instead of going through better, so it becomes the baseline
        // even with a low score; later gimmicks must beat it strictly.
        if (has(moveset, ShowdownMoveset.Gimmick.MEGA_EVOLUTION)
                && shouldMega(activePokemon, template)) {
            TransformationDecision mega = transformationDecision(
                    activePokemon, template, "mega");
            plan = new GimmickPlan(true, mega.score(), "mega", mega.reason());
        }

        // Ultra Burst uses the same role and pressure gate as Mega, and its form lookup searches
        // for forms with the ultra prefix.
        if (has(moveset, ShowdownMoveset.Gimmick.ULTRA_BURST)
                && shouldMega(activePokemon, template)) {
            TransformationDecision ultra = transformationDecision(
                    activePokemon, template, "ultra");
            plan = better(plan, new GimmickPlan(true, ultra.score(), "ultra", ultra.reason()));
        }

        // Z-Power and Dynamax are settled inside resourceDecision, which already keeps the better
        // of the two, so only its single winner competes here.
        ResourceDecision resource = resourceDecision(activePokemon, moveset, move, template, response);
        // resourceDecision may return a scored but unusable Z result, so use() is checked rather
        // than relying on the score alone.
        if (resource.use()) {
            plan = better(plan, new GimmickPlan(
                    true, resource.score(), resource.gimmick(), resource.reason()));
        }

        // Tera is checked last; because better needs a strictly higher score, a tie with an
        // earlier gimmick keeps the earlier one.
        if (has(moveset, ShowdownMoveset.Gimmick.TERASTALLIZATION)) {
            TeraDecision tera = teraDecision(activePokemon, moveset.getCanTerastallize(),
                    template, response);
            if (tera.use()) {
                plan = better(plan, new GimmickPlan(
                        true, tera.score(), ShowdownMoveset.Gimmick.TERASTALLIZATION.getId(), tera.reason()));
            }
        }

        return plan;
    }

    /**
     * Adds the score, formatted to two decimals, to the reason text; for example, reason "creates
     * KO" with score 4.1 is logged as "creates KO (4.10)".
     */
    static boolean applyPlan(ActiveBattlePokemon activePokemon, PokemonBattle battle,
                             ShowdownMoveset moveset, MoveActionResponse response,
                             GimmickPlan plan) {
        if (!plan.use())
            return false;
        return apply(activePokemon, battle, moveset, response, plan.gimmick(),
                plan.reason() + String.format(Locale.ROOT, " (%.2f)", plan.score()));
    }

    /**
     * An unusable candidate never replaces the current plan, and equal scores keep the current
     * one, so the earlier gimmick in preview wins ties.
     */
    private static GimmickPlan better(GimmickPlan current, GimmickPlan candidate) {
        return candidate.use() && candidate.score() > current.score() ? candidate : current;
    }

    /**
     * Tries up to four ways to score a transformation: an exact transformation from the
     * integration, a flat tempo score when the species has no matching forms, the one form picked
     * by the held item, and otherwise the worst score over all candidate forms.
     */
    private static TransformationDecision transformationDecision(
            ActiveBattlePokemon activePokemon, MoveTemplate move, String gimmick) {
        Pokemon owned = activePokemon.getBattlePokemon().getEffectedPokemon();
        Optional<MegaShowdownIntegration.Transformation> exact =
                MegaShowdownIntegration.transformation(owned, gimmick);

        // An exact transformation supplies both the target form and its projected aspects, so no
        // guessing from forms or items is needed.
        if (exact.isPresent()) {
            MegaShowdownIntegration.Transformation transformation = exact.get();
            return new TransformationDecision(
                    transformationScore(activePokemon, move, transformation.form(),
                            transformation.projectedAspects()),
                    transformation.source() + " " + transformation.form().getName());
        }

        List<FormData> forms = transformationForms(owned, gimmick);
        // Expected incoming damage divided by current HP, with HP floored at 1; it is only used by
        // the no-form fallback below.
        double incoming = incoming(activePokemon, null).expected()
                / Math.max(1D, activePokemon.getBattlePokemon().getHealth());
        if (forms.isEmpty()) {
            // With no matching forms, the score is 3 plus up to 2 for pressure; for example, 120
            // expected damage against 80 HP gives a ratio of 1.5 and a score of 4.5.
            return new TransformationDecision(3D + Math.min(2D, incoming),
                    gimmick + " tempo upgrade");
        }

        FormData concrete = itemSelectedForm(owned, forms, gimmick);
        if (concrete != null) {
            return new TransformationDecision(
                    transformationScore(activePokemon, move, concrete,
                            futureAspects(owned, concrete)),
                    gimmick + " form " + concrete.getName());
        }

        // When the item picks no single form, the lowest score over all candidate forms is kept,
        // so the decision never counts on the best-case form.
        double conservative = Double.POSITIVE_INFINITY;
        for (FormData form : forms) {
            conservative = Math.min(conservative,
                    transformationScore(activePokemon, move, form,
                            futureAspects(owned, form)));
        }
        return new TransformationDecision(conservative, gimmick + " conservative form range");
    }

    /**
     * Collects the species forms whose normalized showdown form id starts with the normalized
     * gimmick name, leaving out the form already in use, so a battler already transformed is not
     * offered its own form.
     */
    private static List<FormData> transformationForms(Pokemon pokemon, String gimmick) {
        String prefix = normalize(gimmick);
        List<FormData> forms = new ArrayList<>();
        for (FormData form : pokemon.getSpecies().getForms()) {
            if (normalize(form.formOnlyShowdownId()).startsWith(prefix)
                    && form != pokemon.getForm())
                forms.add(form);
        }
        return List.copyOf(forms);
    }

    /**
     * Builds the aspect set the battler would have after changing form: existing aspects whose
     * normalized name starts with mega are dropped, then the target form's aspects are added; the
     * LinkedHashSet removes duplicates.
     */
    private static Set<String> futureAspects(Pokemon owned, FormData form) {
        Set<String> aspects = new LinkedHashSet<>(owned.getAspects());
        aspects.removeIf(aspect -> normalize(aspect).startsWith("mega"));
        aspects.addAll(form.getAspects());
        return Set.copyOf(aspects);
    }

    /**
     * Returns null when the form cannot be settled, which makes the caller fall back to the
     * conservative minimum over all forms.
     */
    private static FormData itemSelectedForm(Pokemon pokemon, List<FormData> forms,
                                             String gimmick) {
        // A single candidate form needs no item check and is returned even when nothing is held.
        if (forms.size() == 1)
            return forms.getFirst();

        ItemStack held = pokemon.heldItem();
        if (held.isEmpty())
            return null;

        // Prefers the integration's showdown item id and falls back to the path of the item's
        // registry key; both are normalized before matching.
        String item = MegaShowdownIntegration.showdownItemId(pokemon)
                .map(CompetitiveGimmickPlanner::normalize)
                .orElseGet(() -> normalize(BuiltInRegistries.ITEM.getKey(held.getItem()).getPath()));
        String species = normalize(pokemon.getSpecies().showdownId());
        String baseForm = normalize(gimmick);

        // The first matching candidate wins, so the order of the species form list decides between
        // ambiguous matches.
        for (FormData candidate : forms) {
            if (matchesTransformationItem(item, species, baseForm,
                    normalize(candidate.formOnlyShowdownId())))
                return candidate;
        }
        return null;
    }

    /**
     * Takes the part of the form id after the gimmick prefix as a suffix; the item matches when it
     * equals species + "ite" + suffix, or, for a non-blank suffix, merely ends with "ite" +
     * suffix.
     */
    static boolean matchesTransformationItem(String item, String species, String baseForm,
                                              String formOnlyShowdownId) {
        String normalizedItem = normalize(item);
        String normalizedSpecies = normalize(species);
        String normalizedBase = normalize(baseForm);
        String normalizedForm = normalize(formOnlyShowdownId);
        // Example with normalized inputs: item abcitex, species abc, base mega, form megax give
        // suffix x, and abc + ite + x equals the item, so it matches.
        String suffix = normalizedForm.startsWith(normalizedBase)
                ? normalizedForm.substring(normalizedBase.length())
                : normalizedForm;
        // When the form id equals the base, the suffix is blank and only the exact species + "ite"
        // item matches, because endsWith("ite") alone would match too many items.
        return normalizedItem.equals(normalizedSpecies + "ite" + suffix)
                || (!suffix.isBlank() && normalizedItem.endsWith("ite" + suffix));
    }

    /**
     * Compares the current form with the target form on the stat that the move's category uses, on
     * speed, on average defence, on incoming damage after retyping and on STAB, then adds the
     * ability swing.
     */
    private static double transformationScore(ActiveBattlePokemon self, MoveTemplate move,
                                              FormData future, Set<String> futureAspects) {
        Pokemon owned = self.getBattlePokemon().getEffectedPokemon();
        // Anything other than a special move, status moves included, is scored against Attack.
        boolean special = "special".equalsIgnoreCase(move.getDamageCategory().getName());
        int currentAttack = owned.getForm().getBaseStats()
                .getOrDefault(special ? Stats.SPECIAL_ATTACK : Stats.ATTACK, 1);
        int futureAttack = future.getBaseStats()
                .getOrDefault(special ? Stats.SPECIAL_ATTACK : Stats.ATTACK, 1);
        int currentSpeed = owned.getForm().getBaseStats().getOrDefault(Stats.SPEED, 1);
        int futureSpeed = future.getBaseStats().getOrDefault(Stats.SPEED, 1);
        double currentBulk = (owned.getForm().getBaseStats().getOrDefault(Stats.DEFENCE, 1)
                + owned.getForm().getBaseStats().getOrDefault(Stats.SPECIAL_DEFENCE, 1)) / 2D;
        double futureBulk = (future.getBaseStats().getOrDefault(Stats.DEFENCE, 1)
                + future.getBaseStats().getOrDefault(Stats.SPECIAL_DEFENCE, 1)) / 2D;
        List<String> futureTypes = types(future);
        Incoming now = incoming(self, null);
        Incoming after = incoming(self, futureTypes);
        // The move's effective type is taken once for the current battler and reused for the
        // future STAB check, so type-changing effects are judged as they apply now.
        String moveType = move.getEffectiveElementalType(owned).getName();
        boolean currentStab = types(owned.getForm()).contains(moveType);
        boolean futureStab = futureTypes.stream().anyMatch(type -> type.equals(moveType));

        return scoreTransformation(currentAttack, futureAttack, currentSpeed, futureSpeed,
                currentBulk, futureBulk, now.expected(), after.expected(),
                self.getBattlePokemon().getHealth(), currentStab, futureStab)
                + transformationAbilitySwing(self, move, future, futureAspects);
    }

    /**
     * Compares the current ability's value with the lowest value among the target form's
     * abilities, so an unknown ability slot is assumed to be the least helpful one.
     */
    private static double transformationAbilitySwing(ActiveBattlePokemon self, MoveTemplate move,
                                                     FormData future, Set<String> futureAspects) {
        Pokemon owned = self.getBattlePokemon().getEffectedPokemon();
        double currentValue = abilityValue(owned.getAbility().getName(), owned, move);
        double minimumValue = Double.POSITIVE_INFINITY;
        boolean hasPotentialAbilities = false;
        // Only abilities whose aspect conditions are met by the projected aspects count in this
        // first pass.
        for (PotentialAbility ability : future.getAbilities()) {
            if (!ability.isSatisfiedBy(futureAspects))
                continue;
            hasPotentialAbilities = true;
            minimumValue = Math.min(minimumValue,
                    abilityValue(ability.getTemplate().getName(), owned, move));
        }
        // If no ability passes the aspect check, every listed ability is used instead, so a form
        // that lists abilities still gets a swing.
        if (!hasPotentialAbilities) {
            for (PotentialAbility ability : future.getAbilities()) {
                hasPotentialAbilities = true;
                minimumValue = Math.min(minimumValue,
                        abilityValue(ability.getTemplate().getName(), owned, move));
            }
        }
        if (!hasPotentialAbilities)
            return 0D;
        // Clamped to between -1.5 and 2.5, so an ability change cannot outweigh the stat terms; a
        // form with no abilities adds 0.
        return clamp(minimumValue - currentValue, -1.5D, 2.5D);
    }

    /** Values are bounded conservative contributions, not authoritative ability formulas. */
    static double abilityValue(String abilityName, Pokemon owned, MoveTemplate move) {
        String ability = normalize(abilityName);
        boolean physical = "physical".equalsIgnoreCase(move.getDamageCategory().getName());
        String moveType = move.getEffectiveElementalType(owned).getName();
        // The base elemental type is used for the -ate abilities, because they only act on moves
        // that start as Normal before conversion.
        String baseType = move.getElementalType().showdownId();
        boolean stab = types(owned.getForm()).contains(moveType);
        return switch (ability) {
            case "hugepower", "purepower" -> physical ? 2.5D : 0.2D;
            case "speedboost" -> 1.25D;
            case "adaptability" -> stab ? 1.2D : 0D;
            case "parentalbond" -> 1.6D;
            // Technician counts only damaging moves with power from above 0 up to 60.
            case "technician" -> move.getPower() > 0D && move.getPower() <= 60D ? 1D : 0D;
            case "intimidate" -> 1.45D;
            case "prankster" -> move.getPower() <= 0D ? 1.15D : 0D;
            case "toughclaws", "strongjaw", "ironfist", "sharpness" -> physical ? 1.15D : 0.2D;
            case "aerilate", "pixilate", "refrigerate", "galvanize" ->
                    "normal".equals(normalize(baseType)) ? 1D : 0.25D;
            case "drizzle" -> "water".equals(normalize(moveType)) ? 1.4D : 0.45D;
            case "drought", "orichalcumpulse" -> "fire".equals(normalize(moveType)) ? 1.4D : 0.45D;
            case "sandstream", "snowwarning" -> 0.55D;
            case "magicbounce" -> 1D;
            case "filter", "solidrock", "prismarmor", "furcoat", "icescales" -> 0.85D;
            case "levitate", "flashfire", "waterabsorb", "voltabsorb", "lightningrod",
                    "stormdrain", "sapsipper" -> 0.8D;
            case "moldbreaker", "teravolt", "turboblaze" -> 0.7D;
            default -> 0D;
        };
    }

    /**
     * Starts from 3 and adds clamped ratio gains: attack (-0.5..1.5) weighted 2.5, speed (-0.5..1)
     * weighted 1.25, bulk (-0.5..1.5) weighted by current incoming pressure up to 2, incoming
     * change per HP (-1..1) weighted 3, and +1 or -1.5 when STAB is gained or lost.
     */
    static double scoreTransformation(int currentAttack, int futureAttack, int currentSpeed,
                                      int futureSpeed, double currentBulk, double futureBulk,
                                      double currentIncoming, double futureIncoming, int hp,
                                      boolean currentStab, boolean futureStab) {
        double attack = ratioGain(currentAttack, futureAttack);
        double speed = ratioGain(currentSpeed, futureSpeed);
        double bulk = ratioGain(currentBulk, futureBulk);
        // Positive when the new typing reduces expected damage taken; HP is floored at 1 so zero
        // HP cannot divide by zero.
        double incoming = (currentIncoming - futureIncoming) / Math.max(1D, hp);
        double stab = futureStab == currentStab ? 0D : futureStab ? 1D : -1.5D;
        // Example: attack 100 to 150 gives 0.5 × 2.5 = 1.25, speed 100 to 120 gives 0.2 × 1.25 =
        // 0.25, and with equal bulk, incoming damage and STAB the total is 3 + 1.25 + 0.25 = 4.5.
        return 3D + clamp(attack, -0.5D, 1.5D) * 2.5D
                + clamp(speed, -0.5D, 1D) * 1.25D
                + clamp(bulk, -0.5D, 1.5D) * Math.min(2D, currentIncoming / Math.max(1D, hp))
                + clamp(incoming, -1D, 1D) * 3D
                + stab;
    }

    /**
     * Relative change with both sides floored at 1: 80 to 120 gives 0.5, 120 to 80 gives about
     * -0.33, and a zero stat cannot divide by zero.
     */
    private static double ratioGain(double current, double future) {
        return Math.max(1D, future) / Math.max(1D, current) - 1D;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Showdown ids of the primary type and of the secondary type when one exists, so the list has
     * one or two entries.
     */
    private static List<String> types(FormData form) {
        List<String> result = new ArrayList<>(2);
        result.add(form.getPrimaryType().showdownId());
        if (form.getSecondaryType() != null)
            result.add(form.getSecondaryType().showdownId());
        return List.copyOf(result);
    }

    /**
     * Sets the gimmick on the response and validates it, putting the previous gimmick id back on
     * failure so a rejected gimmick leaves the response as it was.
     */
    private static boolean apply(ActiveBattlePokemon activePokemon, PokemonBattle battle,
                                 ShowdownMoveset moveset, MoveActionResponse response,
                                 String gimmick, String reason) {
        String previous = response.getGimmickID();
        response.setGimmickID(gimmick);
        if (!response.isValid(activePokemon, moveset, false)) {
            response.setGimmickID(previous);
            return false;
        }
        // Tracing and metrics happen only after validation succeeds, so the logs count only
        // gimmicks that were actually set.
        CoopDebug.traceBattle(battle, "[AI GIMMICK] USE " + gimmick.toUpperCase(Locale.ROOT)
                + " " + activePokemon.getBattlePokemon().getName().getString() + " | " + reason);
        CompetitiveAiMetrics.gimmick(battle.getBattleId());
        return true;
    }

    /**
     * Scores Z-Power and Dynamax for the same moveset slot as the selected move, because gimmick
     * move lists are matched to normal moves by index.
     */
    private static ResourceDecision resourceDecision(ActiveBattlePokemon activePokemon,
                                                      ShowdownMoveset moveset, InBattleMove move,
                                                      MoveTemplate template, MoveActionResponse response) {
        int index = moveset.getMoves().indexOf(move);
        // A move not found in the moveset, or a status move with power 0 or less, has no Z or Max
        // version to score.
        if (index < 0 || template.getPower() <= 0D)
            return ResourceDecision.NONE;

        ResourceDecision best = ResourceDecision.NONE;

        if (has(moveset, ShowdownMoveset.Gimmick.Z_POWER)) {
            MoveTemplate zMove = gimmickMove(moveset.getCanZMove(), index);
            ResourceDecision z = scoreResource(activePokemon, template, zMove, response.getTargetPnx(), false, 0D);
            // The Z result becomes the baseline even when it is not usable; only a usable one gets
            // the Z id and reason attached.
            best = z;
            if (z.use())
                best = z.withGimmick(ShowdownMoveset.Gimmick.Z_POWER.getId(), "Z-Move tempo swing");
        }

        if (has(moveset, ShowdownMoveset.Gimmick.DYNAMAX)) {
            MoveTemplate maxMove = gimmickMove(moveset.getMaxMoves(), index);
            double incomingRatio = incoming(activePokemon, null).expected()
                    / Math.max(1D, activePokemon.getBattlePokemon().getHealth());
            // Splits ties toward physical: the species' base Attack is compared with its base
            // Special Attack, and equal values count as physical.
            boolean physical = activePokemon.getBattlePokemon().getEffectedPokemon()
                    .getSpecies().getBaseStats().getOrDefault(Stats.ATTACK, 1)
                    >= activePokemon.getBattlePokemon().getEffectedPokemon()
                    .getSpecies().getBaseStats().getOrDefault(Stats.SPECIAL_ATTACK, 1);
            double horizon = CompetitiveDynamaxHorizon.value(maxMove, gimmickMoves(moveset.getMaxMoves()),
                    physical, incomingRatio);
            Optional<MegaShowdownIntegration.GmaxProfile> registered =
                    MegaShowdownIntegration.gmax(activePokemon.getBattlePokemon().getEffectedPokemon());
            // A registered G-Max profile whose move id matches this slot's Max move adds 0.75 on
            // top of the three-turn horizon value.
            boolean registeredMatch = maxMove != null && registered.map(profile ->
                    normalize(profile.moveId()).equals(normalize(maxMove.getName()))).orElse(false);
            ResourceDecision dynamax = scoreResource(activePokemon, template, maxMove,
                    response.getTargetPnx(), true, horizon + (registeredMatch ? 0.75D : 0D));
            // Dynamax must be usable and beat the Z score strictly, so on an equal score Z is
            // kept.
            if (dynamax.use() && dynamax.score() > best.score())
                best = dynamax.withGimmick(ShowdownMoveset.Gimmick.DYNAMAX.getId(),
                        registeredMatch ? "registered G-Max three-turn horizon"
                                : "three-turn Dynamax horizon");
        }

        return best;
    }

    /**
     * Sums expected damage of the base move and of the resource move against the selected foe, or
     * against every foe for spread moves, and counts foes that the resource's minimum roll newly
     * knocks out.
     */
    private static ResourceDecision scoreResource(ActiveBattlePokemon activePokemon,
                                                  MoveTemplate base, MoveTemplate resource,
                                                  String selectedTarget, boolean dynamax,
                                                  double extraValue) {
        if (resource == null || resource.getPower() <= 0D)
            return ResourceDecision.NONE;
        double baseDamage = 0D;
        double resourceDamage = 0D;
        int knockouts = 0;
        for (ActiveBattlePokemon foe : activePokemon.getBattle().getActivePokemon()) {
            if (!activePokemon.isAllied(foe) && foe.isAlive() && foe.hasPokemon()
                    && (isSpread(base) || Objects.equals(selectedTarget, foe.getPNX()))) {
                var before = CompetitivePublicEstimator.ownAttack(activePokemon, foe, base);
                var after = CompetitivePublicEstimator.ownAttack(activePokemon, foe, resource);
                baseDamage += before.expectedDamage();
                resourceDamage += after.expectedDamage();
                int hp = foe.getBattlePokemon().getHealth();
                // A knockout counts only when the base move's minimum roll falls short of the
                // foe's HP and the resource's minimum roll reaches it.
                if (before.minimumDamage() < hp && after.minimumDamage() >= hp)
                    knockouts++;
            }
        }
        // Relative damage gain with the base floored at 1; only positive gains score, at 3 points
        // per whole ratio.
        double gain = (resourceDamage - baseDamage) / Math.max(1D, baseDamage);
        double incoming = incoming(activePokemon, null).expected()
                / Math.max(1D, activePokemon.getBattlePokemon().getHealth());
        // Example: base 50 and Z 90 expected damage give gain 0.8, so 2.4 points with no KO (below
        // 3, rejected) and 6.4 with one KO (accepted).
        double score = Math.max(0D, gain) * 3D + knockouts * 4D + Math.max(0D, extraValue);
        // Only Dynamax gets the pressure term, worth up to 2 × 2.25 = 4.5 when incoming damage
        // reaches twice the current HP.
        if (dynamax)
            score += Math.min(2D, incoming) * 2.25D;
        // When the evaluator reports at most one remaining, a resource that secures a KO gets 2
        // more points.
        if (CompetitivePositionEvaluator.remaining(activePokemon, false) <= 1 && knockouts > 0)
            score += 2D;
        // Dynamax needs 3.25 against 3 for Z; the empty gimmick and reason are filled in later by
        // withGimmick.
        return new ResourceDecision(score >= (dynamax ? 3.25D : 3D), score, "", "");
    }

    /**
     * Returns null for a missing list, an index out of range, a missing entry or a disabled entry,
     * so callers treat these alike as no resource move.
     */
    private static MoveTemplate gimmickMove(List<InBattleGimmickMove> moves, int index) {
        if (moves == null || index < 0 || index >= moves.size())
            return null;
        InBattleGimmickMove move = moves.get(index);
        return move == null || move.getDisabled() ? null : Moves.getByName(move.getMove());
    }

    /**
     * Collects every usable gimmick move in slot order, skipping disabled and missing entries, for
     * the Dynamax horizon to compare.
     */
    private static List<MoveTemplate> gimmickMoves(List<InBattleGimmickMove> moves) {
        if (moves == null || moves.isEmpty())
            return List.of();
        List<MoveTemplate> result = new ArrayList<>();
        for (int index = 0; index < moves.size(); index++) {
            MoveTemplate move = gimmickMove(moves, index);
            if (move != null)
                result.add(move);
        }
        return List.copyOf(result);
    }

    /**
     * Attack, setup, speed-control and disruption moves always qualify; other moves qualify only
     * when expected incoming damage is at least 65% of current HP, for example 130 at 200 HP.
     */
    private static boolean shouldMega(ActiveBattlePokemon activePokemon, MoveTemplate selected) {
        DoublesMoveRoles.Role role = DoublesMoveRoles.classify(selected);
        if (role == DoublesMoveRoles.Role.ATTACK || role == DoublesMoveRoles.Role.SETUP
                || role == DoublesMoveRoles.Role.SPEED_CONTROL
                || role == DoublesMoveRoles.Role.DISRUPTION)
            return true;
        return incoming(activePokemon, null).expected()
                >= activePokemon.getBattlePokemon().getHealth() * 0.65D;
    }

    /**
     * Compares incoming damage before and after retyping to the Tera type, the offensive gain of
     * the chosen move and current positive stat stages, then scores them through scoreTera.
     */
    private static TeraDecision teraDecision(ActiveBattlePokemon activePokemon, String teraType,
                                             MoveTemplate move, MoveActionResponse response) {
        String tera = normalize(teraType);
        // An empty normalized Tera type is rejected with score -10 so it can never beat another
        // plan.
        if (tera.isEmpty())
            return new TeraDecision(false, -10D, "unsupported Tera type");
        if ("stellar".equals(tera))
            return stellarDecision(activePokemon, move, response);

        BattlePokemon owned = activePokemon.getBattlePokemon();
        int hp = Math.max(1, owned.getHealth());
        Incoming before = incoming(activePokemon, null);
        Incoming after = incoming(activePokemon, List.of(tera));
        OffensiveSwing offense = offensiveSwing(activePokemon, move, response.getTargetPnx(), tera);
        // Adds only positive stages and skips accuracy and evasion; each stage is worth 0.4,
        // capped at 2, so five stages reach the cap.
        int boosts = owned.getStatChanges().entrySet().stream()
                .filter(entry -> entry.getKey() != Stats.ACCURACY && entry.getKey() != Stats.EVASION)
                .mapToInt(entry -> Math.max(0, entry.getValue())).sum();
        // A setup move only pays extra when Tera also turns a predicted knockout into survival.
        boolean opens = DoublesMoveRoles.classify(move) == DoublesMoveRoles.Role.SETUP;
        return scoreTera(before.expected(), after.expected(), before.minimum(), after.minimum(), hp,
                offense.damageGainRatio(), offense.newKnockouts(), opens, boosts);
    }

    /**
     * Stellar adds no defensive change, so only offense is scored: a damage factor of 2/1.5 for a
     * STAB move and 1.2 otherwise, plus knockouts that the boosted minimum roll would newly reach.
     */
    private static TeraDecision stellarDecision(ActiveBattlePokemon activePokemon, MoveTemplate move,
                                                MoveActionResponse response) {
        // Status moves cannot use the Stellar boost, so they are rejected with score -10.
        if (move.getPower() <= 0D)
            return new TeraDecision(false, -10D, "Stellar needs immediate pressure");
        Pokemon owned = activePokemon.getBattlePokemon().getEffectedPokemon();
        String type = move.getEffectiveElementalType(owned).getName();
        double factor = types(owned.getForm()).contains(type) ? 2D / 1.5D : 1.2D;
        double damage = 0D;
        int knockouts = 0;
        for (ActiveBattlePokemon foe : activePokemon.getBattle().getActivePokemon()) {
            if (!activePokemon.isAllied(foe) && foe.isAlive() && foe.hasPokemon()
                    && (isSpread(move) || Objects.equals(response.getTargetPnx(), foe.getPNX()))) {
                var estimate = CompetitivePublicEstimator.ownAttack(activePokemon, foe, move);
                damage += estimate.expectedDamage();
                if (estimate.minimumDamage() < foe.getBattlePokemon().getHealth()
                        && estimate.minimumDamage() * factor >= foe.getBattlePokemon().getHealth())
                    knockouts++;
            }
        }
        // Zero incoming values make the defensive and survival terms 0, so without a KO the score
        // is 1.0 (STAB) or 0.6 (non-STAB), below the threshold; one KO adds 3.5, giving 4.5 or
        // 4.1.
        TeraDecision base = scoreTera(0D, 0D, 0D, 0D,
                activePokemon.getBattlePokemon().getHealth(), factor - 1D, knockouts, false, 0);
        String reason = knockouts > 0 ? "Stellar creates KO" : damage > 0D ? "Stellar one-type boost" : "no Stellar target";
        return new TeraDecision(base.use(), base.score(), reason);
    }

    /**
     * Scores Tera from the defensive change per HP (±4 per whole ratio), offensive gain (3 each),
     * new knockouts (3.5 each), survival (4, plus 2 with a setup move) and positive boosts (0.4
     * each, up to 2).
     */
    static TeraDecision scoreTera(double incomingBefore, double incomingAfter,
                                  double minimumBefore, double minimumAfter, int hp,
                                  double offenseGain, int newKnockouts, boolean setupWindow,
                                  int positiveBoosts) {
        int max = Math.max(1, hp);
        double defensiveGain = (incomingBefore - incomingAfter) / max;
        // Survival means the combined minimum incoming damage would knock out the battler now but
        // not after Tera.
        boolean survival = minimumBefore >= max && minimumAfter < max;
        // Example: HP 100, expected incoming 80 to 40 gives 1.6, offense gain 0.2 gives 0.6,
        // minimum 110 to 50 adds 4 for survival, so 6.2 passes with reason "avoids predicted KO".
        double score = Math.max(0D, defensiveGain) * 4D
                - Math.max(0D, -defensiveGain) * 4D
                + Math.max(0D, offenseGain) * 3D
                + Math.max(0, newKnockouts) * 3.5D
                + (survival ? 4D : 0D)
                + (survival && setupWindow ? 2D : 0D)
                + Math.min(2D, positiveBoosts * 0.4D);
        // The reason follows a fixed priority, survival and KO first; it only labels the result
        // and does not change the score.
        String reason = survival && newKnockouts > 0 ? "survival and KO swing"
                : survival ? "avoids predicted KO"
                : newKnockouts > 0 ? "creates KO"
                : offenseGain >= 0.3D ? "offensive STAB swing"
                : defensiveGain >= 0.35D ? "defensive type swing"
                : "insufficient immediate value";
        return new TeraDecision(score >= TERA_THRESHOLD, score, reason);
    }

    /**
     * Re-estimates the chosen move against each targeted foe as if Tera had happened, using the
     * foe's known ability, and returns the summed damage gain relative to the damage before Tera,
     * plus newly reached knockouts.
     */
    private static OffensiveSwing offensiveSwing(ActiveBattlePokemon activePokemon,
                                                  MoveTemplate move, String target, String tera) {
        if (move.getPower() <= 0D || !activePokemon.hasPokemon())
            return OffensiveSwing.NONE;
        double before = 0D;
        double gain = 0D;
        int knockouts = 0;
        for (ActiveBattlePokemon foe : activePokemon.getBattle().getActivePokemon()) {
            if (!activePokemon.isAllied(foe) && foe.isAlive() && foe.hasPokemon()
                    && (isSpread(move) || Objects.equals(target, foe.getPNX()))) {
                var estimate = CompetitivePublicEstimator.ownAttack(activePokemon, foe, move);
                var modified = CompetitiveDamageEstimator.estimateAfterTeraPublic(
                        activePokemon.getBattlePokemon(), foe.getBattlePokemon(), move, tera,
                        CompetitiveBattleKnowledge.state(activePokemon.getBattle())
                                .knownAbility(foe.getPNX()).orElse(""));
                before += estimate.expectedDamage();
                // Only positive per-foe gains are summed, so a foe taking less damage after Tera
                // does not cancel another foe's gain.
                gain += Math.max(0D, modified.expectedDamage() - estimate.expectedDamage());
                int hp = foe.getBattlePokemon().getHealth();
                if (estimate.minimumDamage() < hp && modified.minimumDamage() >= hp)
                    knockouts++;
            }
        }
        return new OffensiveSwing(gain / Math.max(1D, before), knockouts);
    }

    /**
     * For each living, non-allied foe, picks its public threat move with the highest expected
     * damage and adds up the expected and minimum damage of those moves; with ownTypes set, the
     * battler is re-estimated with those types instead of its own.
     */
    private static Incoming incoming(ActiveBattlePokemon activePokemon, List<String> ownTypes) {
        double expected = 0D;
        double minimum = 0D;
        for (ActiveBattlePokemon opponent : activePokemon.getBattle().getActivePokemon()) {
            if (activePokemon.isAllied(opponent) || !opponent.isAlive() || !opponent.hasPokemon())
                continue;
            CompetitiveDamageEstimator.Estimate worst = null;
            for (MoveTemplate move : CompetitivePublicEstimator.publicThreatMoves(opponent)) {
                CompetitiveDamageEstimator.Estimate estimate = ownTypes == null
                        ? CompetitivePublicEstimator.opponentAttack(opponent, activePokemon, move)
                        : CompetitiveDamageEstimator.estimatePublic(
                        opponent.getBattlePokemon(), activePokemon.getBattlePokemon(), move,
                        ownTypes, false, true,
                        CompetitiveBattleKnowledge.state(opponent.getBattle())
                                .knownAbility(opponent.getPNX()).orElse(""),
                        activePokemon.getBattlePokemon().getEffectedPokemon().getAbility().getName());
                // The worst move is chosen by expected damage only, so the minimum added below
                // belongs to that move and may not be the lowest minimum among the foe's moves.
                if (worst == null || estimate.expectedDamage() > worst.expectedDamage())
                    worst = estimate;
            }
            if (worst != null) {
                expected += worst.expectedDamage();
                minimum += worst.minimumDamage();
            }
        }
        return new Incoming(expected, minimum);
    }

    private static boolean has(ShowdownMoveset moveset, ShowdownMoveset.Gimmick gimmick) {
        return moveset.getGimmicks().contains(gimmick);
    }

    /**
     * Moves hitting all adjacent foes, all adjacent battlers or the whole field count as spread,
     * so every foe is scored instead of just the selected target.
     */
    private static boolean isSpread(MoveTemplate move) {
        return move.getTarget() == MoveTarget.allAdjacentFoes
                || move.getTarget() == MoveTarget.allAdjacent
                || move.getTarget() == MoveTarget.all;
    }

    /**
     * Every id comparison here goes through this one helper, so both sides of each comparison are
     * normalized the same way.
     */
    private static String normalize(String value) {
        return RuleIds.registryPath(value);
    }

    record GimmickPlan(boolean use, double score, String gimmick, String reason) {
        /**
         * Score -10 means any usable candidate with a higher score replaces it in better.
         */
        private static final GimmickPlan NONE = new GimmickPlan(false, -10D, "", "");
    }

    private record Incoming(double expected, double minimum) {}

    private record OffensiveSwing(double damageGainRatio, int newKnockouts) {
        private static final OffensiveSwing NONE = new OffensiveSwing(0D, 0);
    }

    record TeraDecision(boolean use, double score, String reason) {}

    private record TransformationDecision(double score, String reason) {}

    private record ResourceDecision(boolean use, double score, String gimmick, String reason) {
        /**
         * Same -10 baseline as the plan's NONE, so any usable resource with a positive score
         * outranks it.
         */
        private static final ResourceDecision NONE = new ResourceDecision(false, -10D, "", "");
        /**
         * Keeps the flag and score and only replaces the gimmick id and the reason text.
         */
        ResourceDecision withGimmick(String newGimmick, String newReason) {
            return new ResourceDecision(use, score, newGimmick, newReason);
        }
    }
}
