package com.dorribex.cobblecoop.client;

import java.util.List;

// Pure client-side helpers backing the pick-up-to-N ordered team-member selection UI.
final class OrderedTeamSelection {
    private OrderedTeamSelection() {}

    // Mutates `chosen` in place: removes `painted` if already chosen, else appends it only while
    // fewer than `pickCount` slots have been chosen. Returns whether the selection actually
    // changed (painting an unchosen slot with the group already full is a no-op).
    static boolean toggle(List<Integer> chosen, int painted, int slotCount, int pickCount) {
        // An out-of-range slot or a pickCount below 1 leaves the selection unchanged.
        if (painted < 0 || painted >= slotCount || pickCount < 1) {
            return false;
        }

        int existing = chosen.indexOf(painted);
        if (existing >= 0) {
            // existing is an int, so this removes by index, not by value.
            chosen.remove(existing);
            return true;
        }
        if (chosen.size() >= pickCount) {
            return false;
        }

        chosen.add(painted);
        return true;
    }

    // 1-based position within the chosen group, 0 when `slot` is not currently chosen.
    static int position(List<Integer> chosen, int slot) {
        int index = chosen.indexOf(slot);
        return index < 0 ? 0 : index + 1;
    }

    // The chosen group, falling back to the first slots in order so a team is always
    // selectable without interacting with the panel.
    static int[] chosen(List<Integer> chosen, int availableCount, int pickCount) {
        if (!chosen.isEmpty()) {
            // Returned in the order the slots were picked, which is the team order.
            return chosen.stream().mapToInt(Integer::intValue).toArray();
        }
        // Both counts are clamped to zero or more, e.g. pickCount 3 with 2 available gives [0, 1].
        int fallbackCount = Math.min(Math.max(pickCount, 0), Math.max(availableCount, 0));
        int[] slots = new int[fallbackCount];
        for (int i = 0; i < fallbackCount; i++) {
            slots[i] = i;
        }
        return slots;
    }
}
