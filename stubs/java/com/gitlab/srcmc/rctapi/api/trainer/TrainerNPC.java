// Stand-in for the RCT API's TrainerNPC: an AI trainer with its team, per-Pokemon gimmicks, bag, battle theme, battle AI and the entity it battles through.
package com.gitlab.srcmc.rctapi.api.trainer;

import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.ai.RCTBattleAI;
import com.gitlab.srcmc.rctapi.api.models.BagItemModel;
import com.gitlab.srcmc.rctapi.api.models.Gimmicks;
import com.gitlab.srcmc.rctapi.api.util.Text;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class TrainerNPC extends Trainer {
    private final Pokemon[] team;
    private final GimmicksMap gimmicks;
    private final List<BagItemModel> bag;
    private final ResourceLocation battleTheme;
    private final BattleAI battleAI;
    private LivingEntity entity;

    public TrainerNPC(String name, Pokemon[] team, List<BagItemModel> bag, BattleAI battleAI, LivingEntity entity) {
        this(Text.literal(name), team, new GimmicksMap(), bag, null, battleAI, entity);
    }

    public TrainerNPC(Text name, Pokemon[] team, GimmicksMap gimmicks, List<BagItemModel> bag,
            ResourceLocation battleTheme, BattleAI battleAI, LivingEntity entity) {
        super(name);
        this.team = team == null ? new Pokemon[0] : team;
        this.gimmicks = gimmicks == null ? new GimmicksMap() : gimmicks;
        this.bag = bag == null ? List.of() : List.copyOf(bag);
        this.battleTheme = battleTheme;
        this.battleAI = battleAI == null ? new RCTBattleAI() : battleAI;
        this.entity = entity;
    }

    @Override public Pokemon[] getTeam() { return team; }
    @Override public LivingEntity getEntity() { return entity; }
    public void setEntity(LivingEntity entity) { this.entity = entity; }
    public GimmicksMap getGimmicks() { return gimmicks; }
    public List<BagItemModel> getBag() { return bag; }
    /** The music played during this trainer's battles, or null for the default. */
    public ResourceLocation getBattleTheme() { return battleTheme; }
    public BattleAI getBattleAI() { return battleAI; }

    /** Gimmicks per team Pokemon, keyed by the Pokemon instance. */
    public static class GimmicksMap {
        private final Map<Pokemon, Gimmicks> values = new IdentityHashMap<>();

        /** Sets the gimmicks of one Pokemon; returns this map for chaining. */
        public GimmicksMap to(Pokemon pokemon, Gimmicks gimmicks) {
            values.put(pokemon, gimmicks);
            return this;
        }

        /** The gimmicks of this Pokemon, or null when none were set. */
        public Gimmicks of(Pokemon pokemon) {
            return values.get(pokemon);
        }
    }
}
