/*
 * Builds each coop screen from fixed sample data under one sentinel session id, so it can be
 * viewed without a real session. openPreview maps a key to a built screen and parks it in the
 * static pendingScreen slot. The tick callback installed by register() hands that screen to
 * Minecraft.setScreen on the next client tick and then empties the slot. So register() must have
 * run for a queued screen ever to appear. A second openPreview before that tick replaces the first
 * one's screen. The private helpers build the setup, invite, team-select and summary payloads that
 * those screens consume.
 */
package com.dorribex.cobblecoop.client;

import com.dorribex.cobblecoop.core.model.HandicapPolicy;
import com.dorribex.cobblecoop.core.model.HandicapSettings;
import com.dorribex.cobblecoop.net.OpenBattleSummaryPayload;
import com.dorribex.cobblecoop.net.OpenSetupPayload;
import com.dorribex.cobblecoop.net.TeamSelectPayload;
import com.dorribex.cobblecoop.platform.CoopClientPlatforms;
import com.dorribex.cobblecoop.rewards.RewardPreviewPolicy;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Debug-only UI shortcuts so every screen can be reviewed offline with synthetic data.
 * The requested screen is opened on the next client tick.
 */
final class UiDebug {
    /**
     * Sentinel session id shared by every preview screen. isPreview compares against it, and
     * WaitingScreen.onClose relies on that to skip the network cancel for these sessions.
     */
    static final long PREVIEW_SESSION_ID = Long.MIN_VALUE;

    private UiDebug() {}

    /**
     * Single slot holding at most one queued screen. It is written by openPreview and consumed by
     * onClientTick.
     */
    private static Screen pendingScreen;

    static void register() {
        CoopClientPlatforms.get().registerClientTick(UiDebug::onClientTick);
    }

    private static void onClientTick(Minecraft minecraft) {
        if (pendingScreen != null) {
            // Taking the screen and clearing the slot before setScreen means it is shown once,
            // rather than reopened on every later tick.
            Screen screen = pendingScreen;
            pendingScreen = null;
            minecraft.setScreen(screen);
        }
    }

    /** True for the synthetic-session screens opened by the offline preview. */
    static boolean isPreview(long sessionId) {
        return sessionId == PREVIEW_SESSION_ID;
    }

    /**
     * Any key not listed here falls through to the setup screen at step 0. A null key throws
     * NullPointerException from the String switch.
     */
    static void openPreview(String which) {
        Screen screen;
        switch (which) {
            case "team":
                // The setup keys differ only in the step passed to cobblecoop$setPreviewStep:
                // "team" is 1, "handicap" is 2, "ally" is 3, and the default is 0.
                screen = setup(1);
                break;
            case "handicap":
                screen = setup(2);
                break;
            case "ally":
                screen = setup(3);
                break;
            case "invite-boss":
                // With boss true, the second trainer's name and texture are empty strings and the
                // count argument is 6. Otherwise "Misty" and her texture are passed, with 3.
                screen = invite(true);
                break;
            case "invite-multi":
                screen = invite(false);
                break;
            case "pokemon":
                screen = new TeamSelectScreen(previewSelection());
                break;
            case "summary":
                screen = summary();
                break;
            case "wait-invite":
                screen = WaitingScreen.forInvite(PREVIEW_SESSION_ID, "PreviewAlly");
                break;
            case "wait-team":
                screen = WaitingScreen.forSelection(PREVIEW_SESSION_ID);
                break;
            case "config":
                screen = new CobbleCoopConfigScreen(null);
                break;
            default:
                screen = setup(0);
                break;
        }
        pendingScreen = screen;
    }

    private static InviteScreen invite(boolean boss) {
        // The host id comes from CoopClientSessionState.offlineId for the same "PreviewHost" name
        // that is shown. The settings chain switches on many trainer and player options so that
        // most handicap rows have something to display.
        return new InviteScreen(PREVIEW_SESSION_ID, CoopClientSessionState.offlineId("PreviewHost"), "PreviewHost",
                "Brock", "rctmod:textures/trainers/single/leader_brock_0038.png", boss ? "" : "Misty",
                boss ? "" : "rctmod:textures/trainers/single/leader_misty_0020.png", boss, boss ? 6 : 3,
                new HandicapSettings(1, 5, 10, 550, true, true, true, true, false, false).withTrainerMaxIvs(true)
                        .withTrainerEvMode(HandicapSettings.TrainerEvMode.ILLEGAL).withOnlyGeneration(4)
                        .withTrainerPokemonRandomizer(HandicapSettings.TrainerPokemonRandomizer.PARTIAL)
                        .withTrainerMoveRandomizer(HandicapSettings.TrainerDataRandomizer.LEGAL)
                        .withTrainerAbilityRandomizer(HandicapSettings.TrainerDataRandomizer.ON)
                        .withTrainerItemRandomizer(HandicapSettings.TrainerItemRandomizer.COMPETITIVE)
                        .withPlayerWorstIvs(true)
                        .withPlayerWorstEvs(true));
    }

    private static SetupScreen setup(int step) {
        // Five players and two trainers are supplied. The long "TrainerWithLongName" entry
        // exercises name width handling in the list.
        SetupScreen screen = new SetupScreen(PREVIEW_SESSION_ID, "Brock", 32, true,
                List.of(player("Alex"), player("Misty"), player("TrainerWithLongName"), player("Player_004"),
                        player("ExtraPlayer")),
                List.of(trainer("Misty", "rctmod:textures/trainers/single/leader_misty_0020.png", 4, 18, 22, 7),
                        trainer("Erika", "rctmod:textures/trainers/default.png", 5, 24, 29, 12)),
                HandicapPolicy.DEFAULT,
                RewardPreviewPolicy.defaults(50));
        // The step is applied after construction, so the returned screen already opens on the
        // chosen page.
        screen.cobblecoop$setPreviewStep(step);
        return screen;
    }

    private static BattleSummaryScreen summary() {
        // Differs from the invite settings in its fourth constructor boolean (false here) and in
        // several extra options, such as a 50 percent starting health and a maximum of 3 moves.
        HandicapSettings settings = new HandicapSettings(1, 5, 10, 550, true, true, true, false, false, false)
                .withUniqueTypeCombinations(true).withMaxMoves(3).withStartingHealthPercent(50).withTrainerMaxIvs(true)
                .withTrainerEvMode(HandicapSettings.TrainerEvMode.ILLEGAL).withMaxGeneration(5)
                .withTrainerPokemonRandomizer(HandicapSettings.TrainerPokemonRandomizer.ON)
                .withTrainerMoveRandomizer(HandicapSettings.TrainerDataRandomizer.LEGAL)
                .withTrainerAbilityRandomizer(HandicapSettings.TrainerDataRandomizer.ON)
                .withTrainerItemRandomizer(HandicapSettings.TrainerItemRandomizer.RANDOM).withPlayerWorstIvs(true)
                .withPlayerWorstEvs(true);
        return new BattleSummaryScreen(new OpenBattleSummaryPayload(PREVIEW_SESSION_ID, 3, settings,
                previewSummarySelection()));
    }

    private static OpenSetupPayload.Entry player(String name) {
        // nameUUIDFromBytes is deterministic, so the same name yields the same id on every call.
        // The "cobblecoop-ui:" prefix differs from the trainer prefix, so player "Misty" and
        // trainer "Misty" get distinct ids.
        return new OpenSetupPayload.Entry(
                UUID.nameUUIDFromBytes(("cobblecoop-ui:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    private static OpenSetupPayload.TrainerEntry trainer(String name, String texture, int statA, int statB,
                                                         int statC, int statD) {
        return new OpenSetupPayload.TrainerEntry(
                UUID.nameUUIDFromBytes(("cobblecoop-ui:trainer:" + name).getBytes(StandardCharsets.UTF_8)),
                name, texture, statA, statB, statC, statD, true, "");
    }

    private static TeamSelectPayload previewSelection() {
        Minecraft minecraft = Minecraft.getInstance();
        // With no player loaded, for example on the title screen, the host falls back to the
        // offline id and the fixed name "PreviewHost".
        UUID id = minecraft.player == null ? CoopClientSessionState.offlineId("PreviewHost")
                : minecraft.player.getUUID();
        String name = minecraft.player == null ? "PreviewHost" : minecraft.player.getGameProfile().getName();
        // The host roster lists indices {0, 2} with a false flag, and the ally lists {1, 0, 2}
        // with true. The summary variant below differs only in the host getting {0, 2, 3} and
        // true.
        return new TeamSelectPayload(PREVIEW_SESSION_ID, 3, true, false, false,
                List.of(new TeamSelectPayload.Roster(id, name, previewParty(), new int[]{0, 2}, false),
                        new TeamSelectPayload.Roster(CoopClientSessionState.offlineId("PreviewAlly"), "PreviewAlly",
                                previewAllyParty(), new int[]{1, 0, 2}, true)));
    }

    private static TeamSelectPayload previewSummarySelection() {
        Minecraft minecraft = Minecraft.getInstance();
        UUID id = minecraft.player == null ? CoopClientSessionState.offlineId("PreviewHost")
                : minecraft.player.getUUID();
        String name = minecraft.player == null ? "PreviewHost" : minecraft.player.getGameProfile().getName();
        return new TeamSelectPayload(PREVIEW_SESSION_ID, 3, true, false, false,
                List.of(new TeamSelectPayload.Roster(id, name, previewParty(), new int[]{0, 2, 3}, true),
                        new TeamSelectPayload.Roster(CoopClientSessionState.offlineId("PreviewAlly"), "PreviewAlly",
                                previewAllyParty(), new int[]{1, 0, 2}, true)));
    }

    /**
     * Six party members each. An index such as 3 in the host's {0, 2, 3} refers to this list's
     * fourth entry, "lucario".
     */
    private static List<TeamSelectPayload.Mon> previewParty() {
        return List.of(mon("pikachu", 25), mon("charizard", 42), mon("bulbasaur", 18), mon("lucario", 37),
                mon("eevee", 21), mon("gengar", 39));
    }

    private static List<TeamSelectPayload.Mon> previewAllyParty() {
        return List.of(mon("squirtle", 24), mon("arcanine", 40), mon("dragonite", 51), mon("umbreon", 32),
                mon("scizor", 38), mon("togekiss", 44));
    }

    private static TeamSelectPayload.Mon mon(String species, int level) {
        // Every sample mon shares this one summary, with its stats, moves, item and nature. Only
        // the species and level passed in differ.
        TeamSelectPayload.Summary summary = new TeamSelectPayload.Summary(List.of("Normal"), 72, 96, 12500, 1240,
                "Sitrus Berry", "Pressure", "Jolly", new int[]{96, 78, 65, 52, 61, 88},
                new int[]{0, 252, 0, 0, 4, 252},
                new int[]{31, 31, 25, 18, 29, 31},
                List.of(new TeamSelectPayload.MoveInfo("Quick Attack", "Normal", 40.0, 100.0, 30, 30),
                        new TeamSelectPayload.MoveInfo("Protect", "Normal", 0.0, 100.0, 10, 10)));
        return new TeamSelectPayload.Mon(species, List.of(), level, true, "", summary);
    }
}
