// Stand-in for Cobblemon's ExperienceGainedEvent: a Pokemon is about to gain (Pre) experience.
package com.cobblemon.mod.common.api.events.pokemon;

import com.cobblemon.mod.common.api.events.Cancelable;
import com.cobblemon.mod.common.api.pokemon.experience.ExperienceSource;
import com.cobblemon.mod.common.pokemon.Pokemon;

public interface ExperienceGainedEvent {
    /** Posted before the experience is added: subscribers may change the amount or cancel the gain. */
    class Pre extends Cancelable implements ExperienceGainedEvent {
        private final Pokemon pokemon;
        private final ExperienceSource source;
        private int experience;

        public Pre(Pokemon pokemon, ExperienceSource source, int experience) {
            this.pokemon = pokemon;
            this.source = source;
            this.experience = experience;
        }

        public Pokemon getPokemon() { return pokemon; }
        public ExperienceSource getSource() { return source; }
        public int getExperience() { return experience; }
        public void setExperience(int experience) { this.experience = experience; }
    }
}
