/*
 * Tests DimensionLocks: normalizing and validating dimension ids, seeding a new lock file, saving
 * every change, expiring timed locks and describing the active ones. A lock maps an id to a
 * deadline in milliseconds, where 0 means permanent, and the tests reload the file to prove each
 * change was written.
 */
package dev.ralsato.dimtoggle.gameplay;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DimensionLocksTest {
    static final String END = "minecraft:the_end";
    static final String NETHER = "minecraft:the_nether";

    @TempDir
    Path dir;

    @Test
    void idsAreNormalizedAndValidated() {
        // Normalizing trims the text, lowercases it and adds the "minecraft" namespace when none
        // is given.
        assertEquals(END, DimensionLocks.normalize(" The_End "));
        assertEquals("mod:a/b", DimensionLocks.normalize("mod:a/b"));
        assertTrue(DimensionLocks.validId("the_end"));
        assertTrue(DimensionLocks.validId("my-mod.x:a/b_c.d"));
        // validId judges the raw text without normalizing it, so "The_End" fails on its capitals.
        // Also refused are null, blanks, a second colon, a slash before the colon and an empty
        // path.
        for (String bad : new String[] {null, " ", "The_End", "a:b:c", "a/b:c", "x:"}) {
            assertFalse(DimensionLocks.validId(bad), bad);
        }
    }

    @Test
    void newFileIsSeededOnceWithPermanentLocks() throws IOException {
        Path file = dir.resolve("world/data/locks.json");
        // The seed list is used only when the file is missing, and the file's missing parent
        // folders are created. The second call's "the_end" is therefore ignored, and the seeded
        // lock is permanent.
        DimensionLocks.loadOrInitialize(file, List.of("the_nether"));
        assertTrue(Files.exists(file));
        DimensionLocks reloaded = DimensionLocks.loadOrInitialize(file, List.of("the_end"));
        assertEquals(Map.of(NETHER, 0L), reloaded.snapshot());
        assertTrue(reloaded.isLocked("The_Nether", Long.MAX_VALUE));
    }

    @Test
    void locksPersistAndTimedOnesExpire() throws IOException {
        Path file = dir.resolve("locks.json");
        DimensionLocks locks = DimensionLocks.loadOrInitialize(file, List.of());
        locks.lock(END, 0);
        locks.lock(NETHER, 5_000);
        locks = DimensionLocks.loadOrInitialize(file, List.of());
        assertEquals(Map.of(END, 0L, NETHER, 5_000L), locks.snapshot());
        // A deadline is exclusive: the dimension is locked at 4_999 and free at 5_000. expire
        // removes only deadlines that have been reached, returns their ids and saves the result.
        assertTrue(locks.isLocked(NETHER, 4_999));
        assertFalse(locks.isLocked(NETHER, 5_000));
        assertEquals(List.of(), locks.expire(4_999));
        assertEquals(List.of(NETHER), locks.expire(5_000));
        assertEquals(Map.of(END, 0L), DimensionLocks.loadOrInitialize(file, List.of()).snapshot());
        assertTrue(locks.unlock(END));
        assertFalse(locks.unlock(END));
        assertEquals(Map.of(), DimensionLocks.loadOrInitialize(file, List.of()).snapshot());
        DimensionLocks finalLocks = locks;
        assertThrows(IllegalArgumentException.class, () -> finalLocks.lock("Bad Id", 0));
        // A corrupt file raises IOException rather than being seeded again.
        Files.writeString(file, "{ broken");
        assertThrows(IOException.class, () -> DimensionLocks.loadOrInitialize(file, List.of()));
    }

    @Test
    void describeShowsActiveLocksOnly() throws IOException {
        DimensionLocks locks = DimensionLocks.loadOrInitialize(dir.resolve("l.json"), List.of("the_end"));
        locks.lock(NETHER, 125_000);
        String text = locks.describe(0);
        assertTrue(text.contains(END + ": permanent"), text);
        // 125_000 ms reads as "2m 5s". At time 125_000 that lock is past its deadline and is left
        // out, even though expire was never called.
        assertTrue(text.contains(NETHER + ": 2m 5s left"), text);
        assertFalse(locks.describe(125_000).contains(NETHER));
        locks.unlock(END);
        assertEquals("No dimensions are locked.", locks.describe(125_000));
    }
}
