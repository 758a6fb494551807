/*
 * Exercises ChessClock on two colors, 0 and 1. The first test covers setting, adding, subtracting
 * and the three text formats. The second covers the read-only flag: every mutator refuses to
 * change a read-only clock, a copy inherits the flag, and equality still holds between the copy
 * and the original.
 */
package it.sytetor.chessboard;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ChessClockTest {

    @Test
    void setAddSubtractAndFormat() {
        ChessClock clock = new ChessClock();
        // The three-field array reads back as hours, minutes and seconds, as the "1:02:04" string
        // below shows.
        clock.setClock(0, new int[] {1, 2, 3});
        clock.incTime(0, 1);
        assertArrayEquals(new int[] {1, 2, 4}, clock.getClock(0));
        assertEquals("1:02:04", clock.getClockString(0, ChessClock.FORMAT_HOUR_MINUTE_SECOND, ":"));
        // FORMAT_HOUR_MINUTE drops the seconds and joins the fields with the given separator,
        // giving "1.02".
        assertEquals("1.02", clock.getClockString(0, ChessClock.FORMAT_HOUR_MINUTE, "."));
        assertEquals("2:04", clock.getClockString(0, ChessClock.FORMAT_MINUTE_SECOND, ":"));
        clock.setTime(1, 500);
        // Taking 800 from 500 stops at 0 instead of going negative.
        clock.decTime(1, 800);
        assertEquals(0, clock.getTime(1));
        // toString prints both clocks, color 0 first, separated by a space.
        assertEquals("1:02:04 0:00:00", clock.toString());
        // Color 2, a negative amount and the unknown format 3 are each refused.
        assertThrows(IllegalArgumentException.class, () -> clock.setTime(2, 1));
        assertThrows(IllegalArgumentException.class, () -> clock.decTime(0, -1));
        assertThrows(IllegalArgumentException.class, () -> clock.getClockString(0, 3, ":"));
    }

    @Test
    void readOnlyClockRefusesChanges() {
        ChessClock clock = new ChessClock();
        clock.setTime(0, 60000);
        // The flag is set directly through package access.
        clock.readonly = true;
        ChessClock copy = new ChessClock(clock);
        assertThrows(UnsupportedOperationException.class, () -> copy.setTime(0, 1));
        assertThrows(UnsupportedOperationException.class, () -> clock.incTime(0, 1));
        assertThrows(UnsupportedOperationException.class, () -> clock.decTime(0, 1));
        assertThrows(UnsupportedOperationException.class, () -> clock.setClock(0, new int[] {0, 0, 1}));
        // After the refused calls the time is still the 60000 it was set to.
        assertEquals(60000, clock.getTime(0));
        assertEquals(clock, copy);
    }
}
