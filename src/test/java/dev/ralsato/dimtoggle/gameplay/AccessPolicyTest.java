/*
 * Tests AccessPolicy's entry rules against a real ModConfig and DimensionLocks, both created in a
 * temporary folder. mayEnter is exercised through a dimension lock, the player's permission value,
 * operator and spectator status, per-dimension user and group allow lists, and timed passes.
 * checkCapacity and checkMinLevel are tested with and without operator status. Each test changes
 * config fields between calls, so every assertion depends on the changes made above it.
 */
package dev.ralsato.dimtoggle.gameplay;

import static dev.ralsato.dimtoggle.gameplay.AccessPolicy.Permission.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.ralsato.dimtoggle.config.ModConfig;
import dev.ralsato.dimtoggle.gameplay.AccessPolicy.Permission;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccessPolicyTest {
    static final String END = "minecraft:the_end";

    @TempDir
    Path dir;

    /**
     * Always asks about the bare id "the_end" at time 1_000, with uuid "uuid-" plus the name. The
     * checks below therefore also show that the bare id reaches END's settings and that allow-list
     * entries can match either the name or the uuid.
     */
    static boolean enter(ModConfig c, DimensionLocks l, String name, List<String> groups, Permission p,
            boolean op, boolean spectator) {
        return AccessPolicy.mayEnter(c, l, "the_end", 1_000, "uuid-" + name, name, groups, p, op, spectator);
    }

    @Test
    void mayEnterAppliesEachRule() throws IOException {
        ModConfig c = ModConfig.load(dir);
        DimensionLocks locks = DimensionLocks.loadOrInitialize(dir.resolve("locks.json"), List.of());
        // No lock exists yet, so a DENY permission on its own does not keep a player out of an
        // unlocked dimension.
        assertTrue(enter(c, locks, "Bob", List.of(), DENY, false, false));
        // Deadline 500 has already passed at time 1_000, so this lock no longer blocks; the
        // deadline 0 that follows makes a lock with no end.
        locks.lock(END, 500);
        assertTrue(enter(c, locks, "Bob", List.of(), UNDEFINED, false, false));
        locks.lock(END, 0);
        assertFalse(enter(c, locks, "Bob", List.of(), UNDEFINED, false, false));
        // A null lock store is expected to refuse entry, just as a permanent lock does.
        assertFalse(enter(c, null, "Bob", List.of(), UNDEFINED, false, false));
        // ALLOW lets a player past the lock, while DENY keeps out even an operator whom allowOps
        // would otherwise admit.
        assertTrue(enter(c, locks, "Bob", List.of(), ALLOW, false, false));
        assertFalse(enter(c, locks, "Bob", List.of(), DENY, true, false));

        // An empty folder gives defaults that admit operators but not spectators; the next lines
        // flip each flag to show both outcomes.
        assertTrue(enter(c, locks, "Bob", List.of(), UNDEFINED, true, false));
        c.allowOps = false;
        assertFalse(enter(c, locks, "Bob", List.of(), UNDEFINED, true, false));
        assertFalse(enter(c, locks, "Bob", List.of(), UNDEFINED, false, true));
        c.allowSpectators = true;
        assertTrue(enter(c, locks, "Bob", List.of(), UNDEFINED, false, true));

        // Allow-list matching ignores case: "bob" admits the name Bob, "UUID-Eve" admits the uuid
        // "uuid-Eve", and group "VIP" admits Ann only while her groups include "vip".
        c.allowUser(END, "bob");
        c.allowUser(END, "UUID-Eve");
        c.allowGroup(END, "VIP");
        assertTrue(enter(c, locks, "Bob", List.of(), UNDEFINED, false, false));
        assertTrue(enter(c, locks, "Eve", List.of(), UNDEFINED, false, false));
        assertTrue(enter(c, locks, "Ann", List.of("team", "vip"), UNDEFINED, false, false));
        assertFalse(enter(c, locks, "Ann", List.of("team"), UNDEFINED, false, false));

        // The pass ends at 2_000. It is valid at 1_000 but refused at exactly 2_000, so its end is
        // exclusive.
        c.addPass(END, "Carl", 2_000);
        assertTrue(enter(c, locks, "Carl", List.of(), UNDEFINED, false, false));
        assertFalse(AccessPolicy.mayEnter(c, locks, END, 2_000, "u", "Carl", List.of(), UNDEFINED, false, false));
    }

    @Test
    void capacityCountsPlayersUnlessUnlimitedOrOperator() throws IOException {
        ModConfig c = ModConfig.load(dir);
        assertTrue(AccessPolicy.checkCapacity(c, END, 100, false));
        // A limit of -1 lifts the cap. setLimit with the bare id then caps END at 2, counting
        // players already inside: 1 passes, and 2 is refused unless the player is an operator
        // while allowOps holds.
        c.dimensionLimits.put(END, -1);
        assertTrue(AccessPolicy.checkCapacity(c, END, 100, false));
        c.setLimit("the_end", 2);
        assertTrue(AccessPolicy.checkCapacity(c, END, 1, false));
        assertFalse(AccessPolicy.checkCapacity(c, END, 2, false));
        assertTrue(AccessPolicy.checkCapacity(c, END, 2, true));
        c.allowOps = false;
        assertFalse(AccessPolicy.checkCapacity(c, END, 2, true));
    }

    @Test
    void minLevelAppliesUnlessOperator() throws IOException {
        ModConfig c = ModConfig.load(dir);
        assertTrue(AccessPolicy.checkMinLevel(c, END, 0, false));
        c.setMinLevel(END, 10);
        // Meeting the minimum exactly passes, and the bare id again reaches END's setting.
        assertTrue(AccessPolicy.checkMinLevel(c, "the_end", 10, false));
        assertFalse(AccessPolicy.checkMinLevel(c, END, 9, false));
        assertTrue(AccessPolicy.checkMinLevel(c, END, 0, true));
        c.allowOps = false;
        assertFalse(AccessPolicy.checkMinLevel(c, END, 9, true));
    }
}
