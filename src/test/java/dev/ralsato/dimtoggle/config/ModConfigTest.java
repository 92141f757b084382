/*
 * Exercises ModConfig directly on a temp directory: loading and default creation, setters that
 * save immediately, input validation, timed passes and writeNew. Reloading with ModConfig.load
 * after each change shows what reached dimtoggle.json, because no save call is ever made.
 */
package dev.ralsato.dimtoggle.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModConfigTest {
    /**
     * The namespaced id. Some calls use the bare "the_end" to show that both forms resolve to the
     * same entry.
     */
    static final String END = "minecraft:the_end";

    @TempDir
    Path dir;

    @Test
    void loadWritesDefaultsAndFillsGaps() throws IOException {
        // The first load writes a default file, with allowOps and teleportToSpawn true and
        // allowSpectators false.
        ModConfig config = ModConfig.load(dir);
        Path file = dir.resolve("dimtoggle.json");
        assertTrue(Files.exists(file));
        assertTrue(config.allowOps && config.teleportToSpawn && !config.allowSpectators);
        // A file setting only allowOps loads with the other collections empty instead of null. An
        // invalid dimension id throws IllegalArgumentException, and malformed JSON throws Gson's
        // JsonParseException.
        Files.writeString(file, "{\"allowOps\": false}");
        config = ModConfig.load(dir);
        assertFalse(config.allowOps);
        assertTrue(config.allowedUsers.isEmpty() && config.passes.isEmpty() && config.restrictedDimensions.isEmpty());
        Files.writeString(file, "{\"restrictedDimensions\": [\"Not Valid\"]}");
        assertThrows(IllegalArgumentException.class, () -> ModConfig.load(dir));
        Files.writeString(file, "{ broken");
        assertThrows(com.google.gson.JsonParseException.class, () -> ModConfig.load(dir));
    }

    @Test
    void changesAreSavedAndRemovable() throws IOException {
        ModConfig config = ModConfig.load(dir);
        config.setAllowOps(false);
        config.setAllowSpectators(true);
        config.setLimit(END, 3);
        config.setMinLevel("the_end", 30);
        config.setRequiredItem(END, "ender_eye");
        config.setConsumeItem(END, true);
        config.setMessage(END, "Closed");
        assertTrue(config.allowUser(END, "Steve"));
        // A second allow that differs only in case returns false and adds nothing.
        assertFalse(config.allowUser(END, "steve"));
        assertTrue(config.allowGroup(END, "vip"));

        // Each setter has already written the file, so a new load sees every change.
        ModConfig saved = ModConfig.load(dir);
        assertTrue(!saved.allowOps && saved.allowSpectators);
        assertEquals(3, saved.getLimit("the_end"));
        assertEquals(30, saved.getMinLevel(END));
        assertEquals("ender_eye", saved.getRequiredItem(END));
        assertTrue(saved.isConsumeItem(END));
        assertEquals("Closed", saved.getMessage(END));
        assertEquals(List.of("Steve"), saved.allowedUsers.get(END));
        assertEquals(List.of("vip"), saved.allowedGroups.get(END));

        // Zero, null and false clear entries instead of storing them, so getLimit returns null
        // afterwards.
        saved.setLimit(END, 0);
        saved.setMinLevel(END, 0);
        saved.setRequiredItem(END, null);
        saved.setConsumeItem(END, false);
        saved.setMessage(END, null);
        // Removal ignores case and returns false once the entry is gone.
        assertTrue(saved.disallowUser(END, "STEVE"));
        assertFalse(saved.disallowUser(END, "Steve"));
        assertTrue(saved.disallowGroup(END, "Vip"));

        ModConfig cleared = ModConfig.load(dir);
        assertNull(cleared.getLimit(END));
        assertEquals(0, cleared.getMinLevel(END));
        assertNull(cleared.getRequiredItem(END));
        assertFalse(cleared.isConsumeItem(END));
        assertNull(cleared.getMessage(END));
        assertTrue(cleared.allowedUsers.getOrDefault(END, List.of()).isEmpty());
        assertTrue(cleared.allowedGroups.getOrDefault(END, List.of()).isEmpty());
    }

    @Test
    void invalidInputIsRefusedAndNothingChanges() throws IOException {
        ModConfig config = ModConfig.load(dir);
        // The saved text is compared after the bad calls to show that a refused call writes
        // nothing.
        String before = Files.readString(dir.resolve("dimtoggle.json"));
        List<org.junit.jupiter.api.function.Executable> bad = List.of(
                () -> config.setLimit("Bad Id", 1),
                () -> config.setLimit(END, -1),
                () -> config.setMinLevel(END, -1),
                () -> config.setRequiredItem(END, " "),
                () -> config.setMessage(END, ""),
                () -> config.allowUser(END, " "));
        // Every bad call throws with a non-blank message and leaves both the maps and the file
        // unchanged.
        for (var call : bad) {
            var e = assertThrows(IllegalArgumentException.class, call);
            assertFalse(e.getMessage().isBlank());
        }
        assertEquals(before, Files.readString(dir.resolve("dimtoggle.json")));
        assertTrue(config.dimensionLimits.isEmpty() && config.dimensionMinLevel.isEmpty()
                && config.dimensionRequiredItem.isEmpty() && config.dimensionMessages.isEmpty());
    }

    @Test
    void passesLastUntilExpiryAndCanBeRevoked() throws IOException {
        ModConfig config = ModConfig.load(dir);
        long now = System.currentTimeMillis();
        config.addPass(END, "Alex", now + 60_000);
        config.addPass(END, "uuid-1", now + 60_000);
        config.addPass(END, "Old", now - 1);
        // A pass matches either of the two identifiers given, ignoring case. Expiry is exclusive:
        // at exactly now + 60000 the pass no longer counts.
        assertTrue(config.hasPass(END, "x", "alex", now));
        assertTrue(config.hasPass("the_end", "UUID-1", "Someone", now));
        assertFalse(config.hasPass(END, "x", "Old", now));
        assertFalse(config.hasPass(END, "x", "Alex", now + 60_000));
        assertEquals(Set.of("Alex", "uuid-1"), config.getActivePasses(END, now).keySet());

        // Adding a pass for "ALEX" replaces the "Alex" entry, so the expired time now applies and
        // is saved.
        config.addPass(END, "ALEX", now - 1);
        assertFalse(ModConfig.load(dir).hasPass(END, "x", "Alex", now));
        // An expired pass counts as absent, so revoking it returns false just as it does for an
        // unknown name.
        assertFalse(config.revokePass(END, "Old"));
        assertFalse(config.revokePass(END, "Nobody"));
        assertTrue(config.revokePass(END, "UUID-1"));
        assertFalse(ModConfig.load(dir).hasPass(END, "uuid-1", "x", now));
    }

    @Test
    void writeNewNeverOverwritesAndSetsTheSaveTarget() throws IOException {
        Path sub = dir.resolve("sub");
        ModConfig migrated = new ModConfig();
        migrated.restrictedDimensions = List.of("the_end");
        // writeNew creates the missing sub directory and makes it the save target, so the later
        // setAllowOps lands there.
        migrated.writeNew(sub);
        migrated.setAllowOps(false);
        ModConfig loaded = ModConfig.load(sub);
        assertEquals(List.of("the_end"), loaded.restrictedDimensions);
        assertFalse(loaded.allowOps);
        // A second writeNew on an existing file throws IOException, and the earlier file keeps
        // allowOps false.
        assertThrows(IOException.class, () -> new ModConfig().writeNew(sub));
        assertFalse(ModConfig.load(sub).allowOps);
    }
}
