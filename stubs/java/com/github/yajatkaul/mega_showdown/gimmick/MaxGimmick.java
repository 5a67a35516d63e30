// Stand-in for Mega Showdown's MaxGimmick: a species' G-Max form entry with its G-Max move and aspect conditions.
package com.github.yajatkaul.mega_showdown.gimmick;

import com.github.yajatkaul.mega_showdown.api.codec.AspectConditions;

public record MaxGimmick(String pokemonShowdownId, String gmaxMove, AspectConditions aspectConditions) {
}
