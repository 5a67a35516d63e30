// Stand-in for Mega Showdown's MegaGimmick: a mega stone's Showdown id, the species it works for, and its aspect conditions.
package com.github.yajatkaul.mega_showdown.gimmick;

import com.github.yajatkaul.mega_showdown.api.codec.AspectConditions;

import java.util.List;

public record MegaGimmick(String showdown_id, List<String> pokemons, AspectConditions aspect_conditions) {
    public MegaGimmick {
        pokemons = pokemons == null ? List.of() : List.copyOf(pokemons);
    }
}
