/*
 * Gives players opt-in diagnostics: log viewers receive battle trace messages, reworded into short
 * titled lines. Battle stages are a per-player testing toggle that only counts for players with
 * permission level 2. Trace text first has battle position ids replaced with Pokémon names. Next,
 * formatForPlayer picks a title and wording from the message's bracketed prefix. The styled line
 * then goes to each online viewer, restricted to battle participants when a battle is given. Both
 * sets are keyed by player UUID and are cleared on disconnect, disable or clear.
 */
package com.dorribex.cobblecoop.core;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.dorribex.cobblecoop.CobbleCoop;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Player-facing diagnostics and explicit host testing toggles. */
public final class CoopDebug {
    private static final Set<UUID> LOG_VIEWERS = new HashSet<>();
    private static final Set<UUID> BATTLE_STAGES = new HashSet<>();

    private CoopDebug() {}

    public static boolean toggleLogs(ServerPlayer player) {
        return toggle(LOG_VIEWERS, player.getUUID());
    }

    public static boolean toggleBattleStage(ServerPlayer player) {
        return toggle(BATTLE_STAGES, player.getUUID());
    }

    /**
     * The permission is rechecked on every call, so a player who loses level 2 stops counting as
     * enabled even while still in the set.
     */
    public static boolean battleStageEnabled(ServerPlayer player) {
        return player != null
                && player.createCommandSourceStack().hasPermission(2)
                && BATTLE_STAGES.contains(player.getUUID());
    }

    /**
     * True while any player has logs toggled on; callers can use it to skip building trace
     * messages.
     */
    public static boolean logsEnabled() { return !LOG_VIEWERS.isEmpty(); }

    /**
     * The first battle player with a server supplies the server, and only participants of this
     * battle receive the message.
     */
    public static void traceBattle(PokemonBattle battle, String message) {
        if (battle == null || !logsEnabled()) return;
        for (ServerPlayer player : battle.getPlayers()) {
            MinecraftServer server = player.getServer();
            if (server != null) {
                trace(server, message, battle);
                return;
            }
        }
    }

    public static void trace(MinecraftServer server, String message) {
        trace(server, message, null);
    }

    private static void trace(MinecraftServer server, String message, PokemonBattle battle) {
        // The raw message is always written at debug level, even when formatForPlayer hides it
        // from players.
        CobbleCoop.LOGGER.debug("[Debug-Technical] {}", message);
        PlayerTrace trace = formatForPlayer(replacePositionIds(message, battle));
        if (trace == null) return;
        CobbleCoop.LOGGER.info("[Debug] {}: {}", trace.title(), trace.text());
        MutableComponent text = Component.literal("[CobbleCoop] ").setStyle(textStyle(ChatFormatting.AQUA, true))
                .append(Component.literal(trace.title() + ": ").setStyle(textStyle(ChatFormatting.GOLD, false)))
                .append(Component.literal(trace.text()).setStyle(textStyle(ChatFormatting.WHITE, false)));
        // Iterates over a copy because offline viewers are removed from the live set during the
        // loop.
        for (UUID id : Set.copyOf(LOG_VIEWERS)) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) {
                LOG_VIEWERS.remove(id);
                continue;
            }
            if (battle == null || participatesIn(player, battle)) {
                player.sendSystemMessage(text);
            }
        }
    }

    private static boolean participatesIn(ServerPlayer player, PokemonBattle battle) {
        return battle.getPlayers().stream().anyMatch(participant -> participant.getUUID().equals(player.getUUID()));
    }

    /**
     * First replaces "position name" with just the name, then any bare position, so a message such
     * as "p1a Pikachu used Tackle" does not become "Pikachu Pikachu used Tackle". Slots without a
     * Pokémon are skipped.
     */
    private static String replacePositionIds(String message, PokemonBattle battle) {
        if (battle == null || message == null) return message;
        String result = message;
        for (ActiveBattlePokemon active : battle.getActivePokemon()) {
            if (!active.hasPokemon()) continue;
            String position = active.getPNX();
            String name = active.getBattlePokemon().getName().getString();
            result = result.replace(position + " " + name, name).replace(position, name);
        }
        return result;
    }

    /** Converts diagnostic output into player-facing words without exposing raw identifiers. */
    static PlayerTrace formatForPlayer(String message) {
        // Returns null for messages players should not see; blank input and the search and ally
        // traces are dropped.
        if (message == null || message.isBlank()) return null;
        if (message.startsWith("[AI SEARCH]") || message.startsWith("[AI ally]")) return null;

        if (message.startsWith("[AI PAIR]")) {
            String pair = beforePipe(afterPrefix(message));
            return new PlayerTrace("Team choice", describePair(pair));
        }
        if (message.startsWith("[AI SWITCH]")) {
            String planned = beforePipe(afterPrefix(message));
            return new PlayerTrace("Switch", describeSwitch(planned));
        }
        if (message.startsWith("[AI COMP]")) {
            String[] parts = afterPrefix(message).split("\\|", -1);
            String action = parts.length == 0 ? afterPrefix(message) : parts[0].trim();
            String target = parts.length >= 2 ? parts[1].trim() : "";
            return new PlayerTrace("Changed move", describeMoveChange(action, target));
        }
        if (message.startsWith("[AI STRAT]")) {
            String target = beforePipe(afterPrefix(message));
            return new PlayerTrace("Changed target", describeTargetChange(target));
        }
        // Must be checked before the broader "[AI T" prefix below, which would otherwise match
        // "[AI TARGET]" too.
        if (message.startsWith("[AI TARGET]")) {
            String target = afterPrefix(message);
            return new PlayerTrace("Fixed target", cleanIds(target));
        }
        if (message.startsWith("[AI BLOCK]")) {
            return new PlayerTrace(
                    "Stopped action",
                    cleanIds(afterPrefix(message)).replace("requested unavailable gimmick:", "could not use"));
        }
        // Catches the remaining prefixes that begin with "[AI T" after the more specific ones
        // above.
        if (message.startsWith("[AI T")) {
            String planned = afterPrefix(message);
            if (planned.startsWith("KEEP ") || planned.startsWith("REDIRECT ")) {
                // KEEP and REDIRECT records are hidden from players.
                return null;
            }
            return new PlayerTrace("AI choice", describeAiChoice(beforePipe(planned)));
        }
        // Catch-all for any other AI prefix; anything without it is shown as a plain event.
        if (message.startsWith("[AI")) {
            return new PlayerTrace("AI action", cleanIds(beforePipe(afterPrefix(message))));
        }

        return new PlayerTrace("Event", cleanIds(beforePipe(message)));
    }

    private static String describePair(String pair) {
        StringJoiner joiner = new StringJoiner(" + ");
        // Pair entries are split on " + ". For example, "tackle > p2a Foe + switch > Bob" becomes
        // "Tackle on Foe + Switch to Bob".
        for (String action : pair.split(" \\+ ")) joiner.add(describeAction(action));
        return joiner.toString();
    }

    private static String describeAction(String action) {
        // Splits only at the first ">"; text without one is passed through cleanIds unchanged in
        // meaning.
        String[] parts = action.trim().split("\\s*>\\s*", 2);
        if (parts.length < 2) return cleanIds(action);
        String left = parts[0].trim();
        String right = parts[1];
        if ("switch".equalsIgnoreCase(left)) return "Switch to " + cleanIds(right);

        String move = displayMove(left);
        String target = cleanTarget(right);
        return target.isBlank() ? move : move + " on " + target;
    }

    private static String describeSwitch(String planned) {
        // Drops a leading "pair >" case-insensitively; "Ann > Bob" then reads "Ann switched to
        // Bob".
        String player = planned.replaceFirst("(?i)^pair\\s*>\\s*", "");
        String[] parts = player.split("\\s*>\\s*", 2);
        if (parts.length < 2) return "Switched to " + cleanIds(player);
        return cleanIds(parts[0]) + " switched to " + cleanIds(parts[1]);
    }

    private static String describeMoveChange(String action, String target) {
        // Strips an optional "action " word. "action tackle > ember" with target "target p2a Foe"
        // gives "Tackle changed to Ember on Foe".
        String planned = action.replaceFirst("(?i)^action\\s+", "");
        String[] parts = planned.split("\\s*>\\s*", 2);
        String move = parts.length < 2
                ? cleanIds(planned)
                : displayMove(parts[0]) + " changed to " + displayMove(parts[1]);
        String cleanedTarget = cleanTarget(target.replaceFirst("(?i)^target\\s+", ""));
        return cleanedTarget.isBlank() ? move : move + " on " + cleanedTarget;
    }

    private static String describeTargetChange(String planned) {
        // Strips a leading "target " or "status target " before splitting old and new targets at
        // ">".
        String targets = planned.replaceFirst("(?i)^(status\\s+)?target\\s+", "");
        String[] parts = targets.split("\\s*>\\s*", 2);
        if (parts.length < 2) return cleanIds(targets);
        return cleanTarget(parts[0]) + " changed to " + cleanTarget(parts[1]);
    }

    /**
     * The actor is the text before the first colon, with anything up to its last "/" removed.
     * "team/Ann: tackle > p2a Foe" gives "Ann chose Tackle on Foe".
     */
    private static String describeAiChoice(String choice) {
        int colon = choice.indexOf(':');
        if (colon < 0) return describeAction(choice);
        String actor = choice.substring(0, colon).trim();
        int slash = actor.lastIndexOf('/');
        if (slash >= 0) actor = actor.substring(slash + 1).trim();
        String action = choice.substring(colon + 1).trim();
        if (action.toLowerCase(Locale.ROOT).startsWith("switch >")) {
            return actor + " switched to " + cleanIds(action.substring(action.indexOf('>') + 1));
        }
        String description = describeAction(action);
        return actor.isBlank() ? description : actor + " chose " + description;
    }

    private static String displayMove(String move) {
        String cleaned = move.trim();
        // Looks the name up in Cobblemon's move registry for its display name; unknown names fall
        // back to a capitalised form, e.g. "fire_blast" becomes "Fire blast".
        MoveTemplate template = Moves.getByName(cleaned);
        if (template != null) return template.getDisplayName().getString();

        String fallback = cleaned.replace('_', ' ').replace('-', ' ');
        if (fallback.isBlank()) return "Unknown move";
        return Character.toUpperCase(fallback.charAt(0)) + fallback.substring(1);
    }

    private static String cleanTarget(String target) {
        String cleaned = cleanIds(target).replaceFirst("(?i)^target\\s+", "").trim();
        // Automatic targets produce an empty string, which callers treat as "no target to
        // mention".
        if ("auto".equalsIgnoreCase(cleaned) || "automatic target".equalsIgnoreCase(cleaned)) return "";
        return cleaned;
    }

    private static String cleanIds(String value) {
        // Removes position ids such as "p2a" together with trailing spaces; if nothing is left, a
        // generic "a Pokemon" is used instead of an empty phrase.
        String cleaned = value.replaceAll("(?i)\\bp\\d+[a-z]\\b\\s*", "").trim();
        return cleaned.isBlank() ? "a Pokemon" : cleaned;
    }

    private static Style textStyle(ChatFormatting color, boolean bold) {
        return Style.EMPTY.withColor(color).withBold(bold);
    }

    /**
     * Text after the first "]", trimmed; without a bracket the whole message is kept.
     */
    private static String afterPrefix(String message) {
        int end = message.indexOf(']');
        return end < 0 ? message.trim() : message.substring(end + 1).trim();
    }

    private static String beforePipe(String value) {
        int pipe = value.indexOf('|');
        return (pipe < 0 ? value : value.substring(0, pipe)).trim();
    }

    record PlayerTrace(String title, String text) {}

    /**
     * Forgets both toggles so a returning player starts with logs and stages off.
     */
    public static void onDisconnect(UUID player) { LOG_VIEWERS.remove(player); BATTLE_STAGES.remove(player); }
    public static void disable(UUID player) { LOG_VIEWERS.remove(player); BATTLE_STAGES.remove(player); }
    public static void clear() { LOG_VIEWERS.clear(); BATTLE_STAGES.clear(); }
    /**
     * Flips membership and returns the new state: true when the id was just added.
     */
    private static boolean toggle(Set<UUID> set, UUID id) {
        if (set.remove(id)) return false;
        set.add(id);
        return true;
    }
}
