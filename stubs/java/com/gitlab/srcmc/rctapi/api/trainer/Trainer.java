// Stand-in for the RCT API's Trainer: one side member of an RCT battle, with its name, team and entity.
package com.gitlab.srcmc.rctapi.api.trainer;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.util.Text;

import net.minecraft.world.entity.LivingEntity;

public abstract class Trainer {
    private final Text name;

    protected Trainer(Text name) {
        this.name = name;
    }

    public Text getName() { return name; }

    /** The Pokemon this trainer brings into battle, in team order. */
    public abstract Pokemon[] getTeam();

    /** The entity the trainer acts through, or null. */
    public abstract LivingEntity getEntity();
}
