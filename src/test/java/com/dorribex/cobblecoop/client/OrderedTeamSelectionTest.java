/*
 * Checks the static helpers of OrderedTeamSelection against a plain mutable list of picked party
 * indices: toggle adds or removes one index within a party size and a pick limit, position reports
 * where an index sits among the picks, and chosen turns the picks into the int array that is sent
 * on.
 */
package com.dorribex.cobblecoop.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The ordered picks of the team selection screen: pick order is team order, a full group takes no more. */
class OrderedTeamSelectionTest {
    @Test
    void picksKeepTheirOrderAndUnpickingRemovesTheSlotNotAnIndex() {
        List<Integer> chosen = new ArrayList<>();
        // Party of 6, limit 3: indices 4, 0 and 2 are taken, so the fourth pick (index 5) is
        // refused with false and the list is left as it was.
        assertTrue(OrderedTeamSelection.toggle(chosen, 4, 6, 3));
        assertTrue(OrderedTeamSelection.toggle(chosen, 0, 6, 3));
        assertTrue(OrderedTeamSelection.toggle(chosen, 2, 6, 3));
        assertFalse(OrderedTeamSelection.toggle(chosen, 5, 6, 3));
        assertEquals(List.of(4, 0, 2), chosen);
        // Positions are 1-based: 0 sits at list index 1 and reports 2, and an unpicked index
        // reports 0.
        assertEquals(2, OrderedTeamSelection.position(chosen, 0));
        assertEquals(0, OrderedTeamSelection.position(chosen, 5));

        // Toggling a picked index removes that value, not the element at list index 0, so [4, 0,
        // 2] becomes [4, 2].
        assertTrue(OrderedTeamSelection.toggle(chosen, 0, 6, 3));
        assertEquals(List.of(4, 2), chosen);
        // 6 equals the party size, so it is out of range just as -1 is; a limit of 0 refuses every
        // pick.
        assertFalse(OrderedTeamSelection.toggle(chosen, 6, 6, 3));
        assertFalse(OrderedTeamSelection.toggle(chosen, -1, 6, 3));
        assertFalse(OrderedTeamSelection.toggle(chosen, 1, 6, 0));
        assertArrayEquals(new int[] {4, 2}, OrderedTeamSelection.chosen(chosen, 6, 3));
        // With no picks, chosen falls back to the party's indices in order, capped by the party
        // size (2) rather than the limit (3); a negative limit gives an empty array.
        assertArrayEquals(new int[] {0, 1}, OrderedTeamSelection.chosen(List.of(), 2, 3));
        assertArrayEquals(new int[0], OrderedTeamSelection.chosen(List.of(), 5, -1));
    }
}
