package com.dorribex.cobblecoop.core;

import java.util.ArrayList;
import java.util.List;

import standin.host.HostHarness;

/** Typed lines that take two players from the setup screen to a started co-op battle. */
public final class LaunchLines {
    private LaunchLines() {}

    /** Two players (parties at the level given) start a boss battle at COMPETITIVE against a new Ace Trainer Kai. */
    public static String[] kaiAtCompetitive(String host, String guest, int level) {
        String spawned = HostHarness.run("join " + host, "join " + guest,
                "party " + host + " pikachu " + level + " charmander " + level,
                "party " + guest + " gengar " + level + " onix " + level, "spawn ace_trainer_kai");
        String kai = spawned.substring(spawned.indexOf("'Ace Trainer Kai' ") + 18).substring(0, 8);
        List<String> lines = new ArrayList<>(List.of(host + " use " + kai + " sneak", host + " click Boss"));
        lines.addAll(List.of(launch(host, guest, List.of("AI Difficulty", "AI Difficulty"),
                List.of("Pikachu", "Charmander"), List.of("Gengar", "Onix"))));
        return lines.toArray(String[]::new);
    }

    /**
     * On host's open setup screen (mode chosen): clicks each handicap label (found through the search box;
     * repeat a label to click it again), invites guest; each then picks hostPicks / guestPicks (species names,
     * in order), both ready and the countdown runs.
     */
    public static String[] launch(String host, String guest, List<String> handicaps, List<String> hostPicks,
            List<String> guestPicks) {
        List<String> lines = new ArrayList<>(List.of(host + " click Handicaps"));
        String search = "";
        for (String label : handicaps) {
            if (!label.equals(search)) {
                lines.add(host + " click Search handicaps...");
                for (int i = 0; i < search.length(); i++) lines.add(host + " key backspace");
                lines.add(host + " type " + label);
                search = label;
            }
            lines.add(host + " click " + label);
        }
        lines.addAll(List.of(host + " click Ally", host + " click Invite " + guest, guest + " click Accept"));
        hostPicks.forEach(pick -> lines.add(host + " click " + pick));
        guestPicks.forEach(pick -> lines.add(guest + " click " + pick));
        lines.addAll(List.of(host + " click Ready", guest + " click Ready", "tick 120"));
        return lines.toArray(String[]::new);
    }
}
