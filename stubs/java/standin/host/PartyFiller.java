// Part of the stand-in host: fills a player's Cobblemon party from a typed line of species and levels, as
// catching and training would.
package standin.host;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

final class PartyFiller {
    private PartyFiller() {}

    /** Replaces the player's party with the given "species level" pairs; returns lines describing it. */
    static List<String> fill(ServerPlayer player, String[] speciesAndLevels) {
        if (speciesAndLevels.length == 0 || speciesAndLevels.length % 2 != 0) {
            throw new IllegalArgumentException("party NAME SPECIES LEVEL [SPECIES LEVEL ...]");
        }
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        party.clear();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < speciesAndLevels.length; i += 2) {
            Species species = PokemonSpecies.getByName(speciesAndLevels[i].toLowerCase(java.util.Locale.ROOT));
            if (species == null) throw new IllegalArgumentException("Unknown species " + speciesAndLevels[i]);
            Pokemon pokemon = species.create(Integer.parseInt(speciesAndLevels[i + 1]));
            pokemon.setOwnerUUID(player.getUUID());
            party.add(pokemon);
        }
        lines.add(player.getGameProfile().getName() + "'s party: " + party.toList().stream()
                .map(p -> p.getSpecies().getName() + " Lv." + p.getLevel()).toList());
        return lines;
    }
}
