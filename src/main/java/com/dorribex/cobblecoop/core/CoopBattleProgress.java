/*
 * Redirects battle progress from the Pokemon used in a co-op battle to the party Pokemon it stands
 * for. track records each working Pokemon in an identity map, together with its original, a
 * discard flag, whether it is a separate object, and an experience multiplier. The
 * highest-priority experience and EV listeners then cancel, rescale or forward gains, and clear
 * removes one session's entries. A thread-local fainted context, set by the highest-priority
 * fainted listener and cleared by the lowest, lets the debug report name the Pokemon that was
 * knocked out.
 */
package com.dorribex.cobblecoop.core;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleFaintedEvent;
import com.cobblemon.mod.common.api.events.pokemon.EvGainedEvent;
import com.cobblemon.mod.common.api.events.pokemon.ExperienceGainedEvent;
import com.cobblemon.mod.common.api.pokemon.experience.BattleExperienceSource;
import com.cobblemon.mod.common.api.pokemon.stats.BattleEvSource;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.platform.CoopPlatforms;
import com.dorribex.cobblecoop.rewards.RewardProtection;
import com.dorribex.cobblecoop.rewards.config.CobbleCoopRewardConfig;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Maps battle copies back to their original Pokemon and routes or discards their experience and EV gains. */
final class CoopBattleProgress {
    /**
     * Keys are compared by object identity, not Pokemon equality, so each working object maps to
     * its own target. The map is wrapped to be synchronized.
     */
    private static final Map<Pokemon, Target> TARGETS = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Set only between the highest- and lowest-priority BATTLE_FAINTED listeners on this thread,
     * so experience handled on the same thread in that window can see which Pokemon fainted.
     */
    private static final ThreadLocal<FaintedContext> ACTIVE_FAINTED = new ThreadLocal<>();

    private CoopBattleProgress() {
    }

    static void register() {
        // Paired priorities bracket the other fainted listeners: the highest sets the context and
        // the lowest clears it.
        CobblemonEvents.BATTLE_FAINTED.subscribe(Priority.HIGHEST, CoopBattleProgress::onBattleFainted);
        CobblemonEvents.BATTLE_FAINTED.subscribe(Priority.LOWEST, CoopBattleProgress::clearBattleFainted);
        CobblemonEvents.EXPERIENCE_GAINED_EVENT_PRE.subscribe(Priority.HIGHEST,
                CoopBattleProgress::onExperience);
        CobblemonEvents.EXPERIENCE_GAINED_EVENT_PRE.subscribe(Priority.LOWEST,
                CoopBattleProgress::reportDebugExperience);
        CobblemonEvents.EV_GAINED_EVENT_PRE.subscribe(Priority.HIGHEST, CoopBattleProgress::onEvs);
        // On server stop, every tracked copy from every session is dropped.
        CoopPlatforms.get().registerServerStopping(server -> {
            TARGETS.clear();
            ACTIVE_FAINTED.remove();
        });
    }

    static void track(CoopSession session, Pokemon working, Pokemon original,
            boolean discardProgress, UUID actorUUID) {
        // Without a reward context the multiplier is 1.0. Otherwise RewardProtection derives it
        // from the session's reward score and the acting player's entry.
        double experienceMultiplier = session.rewardContext == null ? 1.0
                : RewardProtection.experienceMultiplier(session.rewardContext.rewardScore(),
                session.rewardContext.player(actorUUID));
        // transfer is true when working is a different object from original, meaning gains must be
        // moved across; when they are the same object, gains apply in place.
        TARGETS.put(working, new Target(original, discardProgress,
                working != original, experienceMultiplier));
        // Recorded on the session so that clear removes exactly these keys from the shared map.
        session.progressCopies.add(working);
    }

    static void clear(CoopSession session) {
        for (Pokemon pokemon : session.progressCopies) {
            TARGETS.remove(pokemon);
        }
        session.progressCopies.clear();
        ACTIVE_FAINTED.remove();
    }

    private static void onBattleFainted(BattleFaintedEvent event) {
        ACTIVE_FAINTED.set(new FaintedContext(event.getBattle(), event.getKilled()));
    }

    private static void clearBattleFainted(BattleFaintedEvent event) {
        ACTIVE_FAINTED.remove();
    }

    private static void onExperience(ExperienceGainedEvent.Pre event) {
        Target target = TARGETS.get(event.getPokemon());
        if (target == null) {
            return;
        }
        // Negative experience is floored at 0, multiplied only while the reward config is enabled,
        // then rounded and capped at Integer.MAX_VALUE. Example: 101 with multiplier 0.5 gives
        // 50.5, which rounds to 51.
        int scaledExperience = (int) Math.min(Integer.MAX_VALUE,
                Math.round(Math.max(0, event.getExperience())
                        * (CobbleCoopRewardConfig.enabled() ? target.experienceMultiplier() : 1.0D)));
        // A separate copy always has its own event cancelled. An in-place, non-discarding Pokemon
        // has the event amount replaced with the scaled value.
        if (target.transfer()) {
            event.cancel();
        } else if (!target.discard()) {
            event.setExperience(scaledExperience);
        }
        // Forwarded experience goes to the original, through the owner-aware method whenever
        // getOwnerPlayer returns a player.
        if (target.transfer() && !target.discard() && scaledExperience > 0) {
            ServerPlayer owner = target.original().getOwnerPlayer();
            if (owner != null) {
                target.original().addExperienceWithPlayer(owner, event.getSource(), scaledExperience);
            } else {
                target.original().addExperience(event.getSource(), scaledExperience);
            }
        }
    }

    /**
     * Runs at lowest priority, only for discarding targets whose original has a reachable owner.
     * It shows the event amount floored at 0; onExperience never rescales a discarding target.
     */
    private static void reportDebugExperience(ExperienceGainedEvent.Pre event) {
        Target target = TARGETS.get(event.getPokemon());
        if (target == null || !target.discard()) {
            return;
        }
        Pokemon original = target.original();
        ServerPlayer owner = original.getOwnerPlayer();
        if (owner == null) {
            return;
        }
        String sources = experienceSources(event);
        Component message = Component.literal("[CC-Debug] ").withStyle(ChatFormatting.DARK_AQUA)
                .append(Component.literal("EXP: ").withStyle(ChatFormatting.GOLD))
                .append(original.getDisplayName(false).copy().withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" +" + Math.max(0, event.getExperience()))
                        .withStyle(ChatFormatting.GREEN));
        // The "from" part is left out when no battle source names are found.
        if (!sources.isBlank()) {
            message = message.copy().append(Component.literal(" from " + sources)
                    .withStyle(ChatFormatting.GRAY));
        }
        owner.sendSystemMessage(message.copy().append(Component.literal(" (not applied)")
                .withStyle(ChatFormatting.DARK_GRAY)));
    }

    private static String experienceSources(ExperienceGainedEvent.Pre event) {
        if (event.getSource() instanceof BattleExperienceSource battleSource) {
            FaintedContext active = ACTIVE_FAINTED.get();
            // During a faint dispatch for the same battle, only the fainted Pokemon is named.
            // Otherwise each distinct faced Pokemon appears once as "name Lv.level", joined by
            // commas.
            if (active != null && active.battle() == battleSource.getBattle()) {
                return pokemonSource(active.killed());
            }
            return battleSource.getFacedPokemon().stream()
                    .map(CoopBattleProgress::pokemonSource)
                    .distinct()
                    .collect(Collectors.joining(", "));
        }
        return "";
    }

    private static String pokemonSource(BattlePokemon pokemon) {
        Pokemon effected = pokemon.getEffectedPokemon();
        return effected.getDisplayName(false).getString() + " Lv." + effected.getLevel();
    }

    private static void onEvs(EvGainedEvent.Pre event) {
        Target target = TARGETS.get(event.getPokemon());
        // EVs are intercepted only for separate copies; in-place targets gain EVs through the
        // normal event.
        if (target == null || !target.transfer()) {
            return;
        }
        event.cancel();
        // The event is already cancelled, so only a positive, non-discarded gain from a battle
        // source reaches the original, re-added with a new BattleEvSource that names the original.
        if (!target.discard() && event.getAmount() > 0
                && event.getSource() instanceof BattleEvSource evSource) {
            target.original().getEvs().add(event.getStat(), event.getAmount(),
                    new BattleEvSource(evSource.getBattle(), evSource.getFacedPokemon(), target.original()));
        }
    }

    /**
     * experienceMultiplier is fixed when track is called and is not updated afterwards.
     */
    private record Target(Pokemon original, boolean discard, boolean transfer,
            double experienceMultiplier) {
    }

    private record FaintedContext(PokemonBattle battle, BattlePokemon killed) {
    }
}
