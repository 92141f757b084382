/*
 * Tests LockDuration.deadline, which adds a count of seconds, minutes, hours or days to now in
 * milliseconds; for example, "30s" at 1_000 gives 31_000. Any other text is refused with an
 * IllegalArgumentException that quotes the value and cites "30s" as an example.
 */
package dev.ralsato.dimtoggle.gameplay;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LockDurationTest {
    @Test
    void eachUnitIsAddedToNow() {
        assertEquals(31_000L, LockDuration.deadline("30s", 1_000));
        assertEquals(600_000L, LockDuration.deadline("10m", 0));
        assertEquals(7_200_000L, LockDuration.deadline("2h", 0));
        assertEquals(86_400_000L, LockDuration.deadline("1d", 0));
    }

    @Test
    void otherFormsAreRefusedNamingTheValue() {
        // The values refused here are: empty text, a zero count, a number with no unit, an unknown
        // unit, a count beyond the long range, and a day count whose millisecond total exceeds a
        // long.
        String[] bad = {"", "0s", "10", "5w", "99999999999999999999d", "106751991167301d"};
        for (String value : bad) {
            var e = assertThrows(IllegalArgumentException.class, () -> LockDuration.deadline(value, 0), value);
            assertTrue(e.getMessage().contains("'" + value + "'") && e.getMessage().contains("30s"), e.getMessage());
        }
        assertThrows(IllegalArgumentException.class, () -> LockDuration.deadline(null, 0));
        // Even a valid duration is refused when adding it to now would pass Long.MAX_VALUE.
        assertThrows(IllegalArgumentException.class, () -> LockDuration.deadline("1s", Long.MAX_VALUE));
    }
}
