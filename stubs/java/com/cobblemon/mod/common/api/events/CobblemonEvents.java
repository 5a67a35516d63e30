// Stand-in for Cobblemon's CobblemonEvents: the event observables the stand-ins post to.
package com.cobblemon.mod.common.api.events;

import com.cobblemon.mod.common.api.events.battles.BattleFaintedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleStartedPreEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.events.pokemon.EvGainedEvent;
import com.cobblemon.mod.common.api.events.pokemon.ExperienceGainedEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonSentPostEvent;
import com.cobblemon.mod.common.api.reactive.EventObservable;

/**
 * Only these seven observables exist in this stub, whereas Cobblemon's CobblemonEvents object
 * defines many more events, such as captures and evolutions.
 */
public final class CobblemonEvents {
    public static final CobblemonEvents INSTANCE = new CobblemonEvents();

    public static final EventObservable<BattleStartedPreEvent> BATTLE_STARTED_PRE = new EventObservable<>();
    public static final EventObservable<BattleVictoryEvent> BATTLE_VICTORY = new EventObservable<>();
    public static final EventObservable<BattleFaintedEvent> BATTLE_FAINTED = new EventObservable<>();
    public static final EventObservable<BattleFledEvent> BATTLE_FLED = new EventObservable<>();
    public static final EventObservable<PokemonSentPostEvent> POKEMON_SENT_POST = new EventObservable<>();
    public static final EventObservable<ExperienceGainedEvent.Pre> EXPERIENCE_GAINED_EVENT_PRE = new EventObservable<>();
    public static final EventObservable<EvGainedEvent.Pre> EV_GAINED_EVENT_PRE = new EventObservable<>();

    private CobblemonEvents() {}
}
