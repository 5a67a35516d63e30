// Stand-in for Cobblemon's Pokemon: species/form, level and experience, IVs/EVs/nature and the stats computed
// from them with the standard formulas, ability, moveset with PP, held item, health, owner and aspects.
// Gains go through addExperience/addExperienceWithPlayer and EVs.add, which post the Cobblemon events.
// Make one with Species.create(level), e.g. PokemonSpecies.getByName("pikachu").create(30).
package com.cobblemon.mod.common.pokemon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.abilities.CommonAbility;
import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokemon.ExperienceGainedEvent;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveSet;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.pokemon.Natures;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution;
import com.cobblemon.mod.common.api.pokemon.experience.ExperienceSource;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokemon.status.PersistentStatusContainer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class Pokemon {
    private static final int MAX_LEVEL = 100;
    private static final Random RANDOM = new Random();

    private UUID uuid = UUID.randomUUID();
    private Species species;
    private int level = 1;
    private int experience;
    private final Set<String> forcedAspects = new LinkedHashSet<>();
    private IVs ivs = new IVs();
    private EVs evs = new EVs();
    private Nature nature = Natures.all().getFirst();
    private Ability ability = Abilities.INSTANCE.getDUMMY().create(false, Priority.LOWEST);
    private final MoveSet moveSet = new MoveSet();
    private ItemStack heldItem = ItemStack.EMPTY;
    private int currentHealth;
    private UUID ownerUUID;
    private boolean gmaxFactor;

    /** A level 1 Pokemon of the first species in the data; set the species and level, then call initialize(). */
    public Pokemon() {
        species = PokemonSpecies.getSpecies().iterator().next();
        currentHealth = getMaxHealth();
    }

    /** Rolls IVs, nature and a regular ability, learns the latest level-up moves and heals fully. */
    public void initialize() {
        ivs = IVs.createRandomIVs(RANDOM);
        nature = Natures.getRandomNature(RANDOM);
        rollAbility();
        initializeMoveset(true);
        heal();
    }

    public UUID getUuid() { return uuid; }

    public Species getSpecies() { return species; }

    /** Changes species, keeping level, moves and the fraction of health left. */
    public void setSpecies(Species species) {
        double ratio = healthRatio();
        this.species = species;
        applyHealthRatio(ratio);
    }

    public FormData getForm() { return species.getForm(forcedAspects); }
    public List<ElementalType> getTypes() { return getForm().getTypes(); }
    public Iterable<Evolution> getEvolutions() { return getForm().getEvolutions(); }

    public Set<String> getAspects() { return Collections.unmodifiableSet(new LinkedHashSet<>(forcedAspects)); }
    public Set<String> getForcedAspects() { return forcedAspects; }

    public MutableComponent getDisplayName(boolean showTitle) { return species.getTranslatedName(); }

    // Level and experience

    public int getLevel() { return level; }

    /** Sets the level and the experience at its start, keeping the fraction of health left. */
    public void setLevel(int level) {
        double ratio = healthRatio();
        this.level = Math.max(1, Math.min(MAX_LEVEL, level));
        this.experience = experienceForLevel(this.level);
        applyHealthRatio(ratio);
    }

    public int getExperience() { return experience; }

    public int getExperienceToNextLevel() {
        return level >= MAX_LEVEL ? 0 : experienceForLevel(level + 1) - experience;
    }

    /** Gains experience from a source; posts EXPERIENCE_GAINED_EVENT_PRE first, which may change or cancel it. */
    public void addExperience(ExperienceSource source, int xp) {
        addExperienceWithPlayer(null, source, xp);
    }

    /** As addExperience; level-ups and learnt moves are told to the player when one is given. */
    public void addExperienceWithPlayer(ServerPlayer player, ExperienceSource source, int xp) {
        ExperienceGainedEvent.Pre event = CobblemonEvents.EXPERIENCE_GAINED_EVENT_PRE.post(new ExperienceGainedEvent.Pre(this, source, xp));
        if (event.isCanceled() || event.getExperience() <= 0 || level >= MAX_LEVEL) return;
        experience = Math.min(experienceForLevel(MAX_LEVEL), experience + event.getExperience());
        while (level < MAX_LEVEL && experience >= experienceForLevel(level + 1)) {
            int oldMax = getMaxHealth();
            level++;
            if (currentHealth > 0) currentHealth = Math.min(getMaxHealth(), currentHealth + getMaxHealth() - oldMax);
            if (player != null) {
                player.sendSystemMessage(Component.translatableWithFallback("cobblemon.experience.level_up",
                        "%s grew to level %s!", getDisplayName(false), level));
            }
            for (MoveTemplate learnt : getForm().getMoves().getLevelUpMoves().getOrDefault(level, List.of())) {
                boolean known = moveSet.getMoves().stream().anyMatch(move -> move.getTemplate() == learnt);
                if (!known && moveSet.hasSpace()) {
                    moveSet.add(learnt.create());
                    if (player != null) {
                        player.sendSystemMessage(Component.translatableWithFallback("cobblemon.experience.learned_move",
                                "%s learned %s!", getDisplayName(false), learnt.getDisplayName()));
                    }
                }
            }
        }
    }

    private int experienceForLevel(int target) {
        long n = target;
        long value = switch (species.getExperienceGroup()) {
            case "fast" -> 4 * n * n * n / 5;
            case "medium_slow" -> 6 * n * n * n / 5 - 15 * n * n + 100 * n - 140;
            case "slow" -> 5 * n * n * n / 4;
            default -> n * n * n;
        };
        return target <= 1 ? 0 : (int) Math.max(0, value);
    }

    // Stats

    public IVs getIvs() { return ivs; }
    public EVs getEvs() { return evs; }
    public Nature getEffectiveNature() { return nature; }

    /** The stat from base stat, IV (hyper-trained if set), EV and nature with the standard formulas. */
    public int getStat(Stat stat) {
        int base = getForm().getBaseStats().getOrDefault(stat, 1);
        int core = (2 * base + ivs.getEffectiveBattleIV(stat) + evs.getOrDefault(stat) / 4) * level / 100;
        if (stat == Stats.HP) return core + level + 10;
        return (int) Math.floor((core + 5) * getEffectiveNature().multiplier(stat));
    }

    public int getMaxHealth() { return getStat(Stats.HP); }
    public int getAttack() { return getStat(Stats.ATTACK); }
    public int getDefence() { return getStat(Stats.DEFENCE); }
    public int getSpecialAttack() { return getStat(Stats.SPECIAL_ATTACK); }
    public int getSpecialDefence() { return getStat(Stats.SPECIAL_DEFENCE); }
    public int getSpeed() { return getStat(Stats.SPEED); }

    // Health and status

    public int getCurrentHealth() { return currentHealth; }
    public void setCurrentHealth(int health) { currentHealth = Math.max(0, Math.min(getMaxHealth(), health)); }
    public boolean isFainted() { return currentHealth <= 0; }

    /** Full health and full PP. */
    public void heal() {
        currentHealth = getMaxHealth();
        moveSet.getMoves().forEach(move -> move.setCurrentPp(move.getMaxPp()));
    }

    /** The stand-in gives no Pokemon a status. */
    public PersistentStatusContainer getStatus() { return null; }

    private double healthRatio() {
        int max = getMaxHealth();
        return max <= 0 ? 1.0 : (double) currentHealth / max;
    }

    private void applyHealthRatio(double ratio) {
        int health = (int) Math.round(ratio * getMaxHealth());
        currentHealth = ratio > 0 ? Math.max(1, health) : 0;
    }

    // Ability

    public Ability getAbility() { return ability; }
    public void updateAbility(Ability ability) { this.ability = ability; }

    /** Picks one of the form's regular (non-hidden) abilities at random. */
    public void rollAbility() {
        List<PotentialAbility> pool = new ArrayList<>();
        for (PotentialAbility potential : getForm().getAbilities()) {
            if (potential instanceof CommonAbility && potential.isSatisfiedBy(getAspects())) pool.add(potential);
        }
        if (pool.isEmpty()) pool.addAll(getForm().getAbilities());
        if (pool.isEmpty()) {
            ability = Abilities.INSTANCE.getDUMMY().create(false, Priority.LOWEST);
            return;
        }
        PotentialAbility chosen = pool.get(RANDOM.nextInt(pool.size()));
        ability = chosen.getTemplate().create(false, chosen.getPriority());
    }

    // Moves

    public MoveSet getMoveSet() { return moveSet; }

    /** Fills the moveset from the level-up moves learnt so far: the latest four, or four at random. */
    public void initializeMoveset(boolean preferLatest) {
        List<MoveTemplate> learnable = getForm().getMoves().getLevelUpMovesUpTo(level);
        List<MoveTemplate> chosen;
        if (preferLatest) {
            chosen = learnable.subList(Math.max(0, learnable.size() - MoveSet.MOVE_COUNT), learnable.size());
        } else {
            List<MoveTemplate> shuffled = new ArrayList<>(learnable);
            Collections.shuffle(shuffled, RANDOM);
            chosen = shuffled.subList(0, Math.min(MoveSet.MOVE_COUNT, shuffled.size()));
        }
        moveSet.clear();
        for (MoveTemplate template : chosen) moveSet.add(template.create());
    }

    /** Moves it could know now: level-up moves up to its level and the moves it knows. */
    public Set<MoveTemplate> getAllAccessibleMoves() {
        Set<MoveTemplate> moves = new LinkedHashSet<>(getForm().getMoves().getLevelUpMovesUpTo(level));
        for (Move move : moveSet) moves.add(move.getTemplate());
        return moves;
    }

    // Held item

    public ItemStack heldItem() { return heldItem; }

    /** Gives it (one of) the stack and returns what it held before. */
    public ItemStack swapHeldItem(ItemStack stack, boolean decrement, boolean playSound) {
        ItemStack old = heldItem;
        heldItem = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
        if (decrement && !stack.isEmpty()) stack.shrink(1);
        return old;
    }

    public ItemStack removeHeldItem() {
        ItemStack old = heldItem;
        heldItem = ItemStack.EMPTY;
        return old;
    }

    // Owner

    /** Can Gigantamax where its species has a G-Max form. */
    public boolean getGmaxFactor() { return gmaxFactor; }
    public void setGmaxFactor(boolean gmaxFactor) { this.gmaxFactor = gmaxFactor; }

    public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID owner) { this.ownerUUID = owner; }

    /** The owner when they are online on the server Cobblemon knows, else null. */
    public ServerPlayer getOwnerPlayer() {
        MinecraftServer server = Cobblemon.INSTANCE.getServer();
        return server == null || ownerUUID == null ? null : server.getPlayerList().getPlayer(ownerUUID);
    }

    /** An independent copy of everything but the owner (and so its store); it keeps the UUID. */
    public Pokemon clone(boolean useJSON, RegistryAccess registryAccess) {
        Pokemon copy = new Pokemon();
        copy.uuid = uuid;
        copy.species = species;
        copy.level = level;
        copy.experience = experience;
        copy.forcedAspects.addAll(forcedAspects);
        copy.ivs = ivs.copy();
        copy.evs = evs.copy();
        copy.nature = nature;
        copy.ability = new Ability(ability.getTemplate(), ability.getForced(), ability.getPriority());
        copy.moveSet.copyFrom(moveSet);
        copy.heldItem = heldItem.copy();
        copy.currentHealth = currentHealth;
        copy.gmaxFactor = gmaxFactor;
        return copy;
    }

    @Override public String toString() {
        return species.getName() + " Lv." + level + " " + currentHealth + "/" + getMaxHealth() + " " + moveSet;
    }
}
