/*
 * Checks behaviour that needs no command typed: seeding locks from config, migrating legacy TOML
 * settings, the per-second lock timer and the removal of players who may not stay. It also checks
 * the Forge-only login, respawn and logout handling. Files written before or between boots in the
 * shared temp directory steer what each boot reads.
 */
package dev.ralsato.dimtoggle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** What happens to players with no command typed: lock state, legacy settings, the timers, Forge's checks. */
class WorldRulesTest {
    @TempDir
    Path game;

    /**
     * Creates the config directory first, since a fresh temp directory has none.
     */
    private void writeConfig(String name, String text) throws IOException {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config").resolve(name), text);
    }

    @ParameterizedTest
    @ValueSource(strings = {"forge", "fabric"})
    void theLockFileIsSeededFromTheConfigOnceAndOutlivesARestart(String loader) throws IOException {
        // restrictedDimensions seeds the lock file only when that file does not exist yet.
        writeConfig("dimtoggle.json", "{\"restrictedDimensions\": [\"minecraft:the_end\"]}");
        ServerConsole.run(loader, game, "dimtoggle list", "dimtoggle lock minecraft:the_nether",
                "dimtoggle unlock minecraft:the_end").printed("minecraft:the_end: permanent");
        // Lock state is stored under the world's data directory, separately from the config.
        assertTrue(Files.isRegularFile(game.resolve("world/data/dimtoggle-locks.json")));
        // The second boot reads the lock file, so the_end stays unlocked even though the config
        // still lists it.
        ServerConsole.run(loader, game, "dimtoggle list")
                .printed("minecraft:the_nether: permanent").notPrinted("minecraft:the_end");
    }

    @ParameterizedTest
    @ValueSource(strings = {"forge", "neoforge"})
    void legacySettingsBecomeTheJsonConfigUnlessOneExistsAndABrokenFileStopsTheStart(String loader)
            throws IOException {
        // Legacy TOML migration is tested on forge and neoforge only.
        writeConfig("dimtoggle-common.toml",
                "enableLuckPerms = true\nteleportToSpawn = false\nrestrictedDimensions = [\"minecraft:the_nether\"]\n");
        ServerConsole.run(loader, game, "dimtoggle list").printed("minecraft:the_nether: permanent");
        assertTrue(Files.readString(game.resolve("config/dimtoggle.json")).contains("\"enableLuckPerms\": true"));

        // With the lock file gone the next boot seeds again. The existing JSON still names the
        // nether, so the new TOML's the_end is ignored.
        Files.delete(game.resolve("world/data/dimtoggle-locks.json"));
        writeConfig("dimtoggle-common.toml", "enableLuckPerms = true\nteleportToSpawn = true\nrestrictedDimensions = [\"minecraft:the_end\"]\n");
        ServerConsole.run(loader, game, "dimtoggle list").notPrinted("minecraft:the_end");

        // Without a JSON file the incomplete TOML is migrated, fails, stops the start with status
        // 1, and leaves no JSON behind.
        Files.delete(game.resolve("config/dimtoggle.json"));
        writeConfig("dimtoggle-common.toml", "enableLuckPerms = true\n");
        ServerConsole broken = ServerConsole.run(loader, game, "dimtoggle list");
        assertEquals(1, broken.status());
        broken.printed("[Server] Could not start: Could not migrate DimToggle configuration from",
                "Missing or invalid legacy settings");
        assertFalse(Files.exists(game.resolve("config/dimtoggle.json")));
    }

    @ParameterizedTest
    @ValueSource(strings = {"forge", "fabric"})
    void eachSecondTimedLocksWarnAndLapseAndThoseInsideWhoMayNotStayAreMoved(String loader) {
        // A first tick with just under 11 seconds left warns Steve once, and a second tick right
        // after it does not repeat the warning. Relocking starts a new countdown, so the warning
        // prints twice in total. The 1s nether lock lapses after 1.1s and its unlock is announced.
        // Alex stays until the tick after the pass is revoked. With the overworld locked as well,
        // Bob is warned but stays in the_end.
        ServerConsole.run(loader, game, "join Steve",
                "dimtoggle lock minecraft:the_end 11s", "sleep 0.2", "tick 20", "tick 20",
                "dimtoggle lock minecraft:the_end 11s", "sleep 0.2", "tick 20",
                "dimtoggle lock minecraft:the_nether 1s", "sleep 1.1", "tick 20",
                "join Alex minecraft:the_nether", "dimtoggle pass minecraft:the_nether Alex 10m",
                "dimtoggle lock minecraft:the_nether", "dimtoggle revoke minecraft:the_nether Alex", "where Alex",
                "tick 20", "where Alex", "dimtoggle lock minecraft:overworld", "join Bob minecraft:the_end",
                "tick 20", "where Bob")
                .printedTimes(2, "[Steve] [DimToggle] Dimension minecraft:the_end will unlock in 10 seconds!")
                .printed("[Steve] Dimension unlocked: minecraft:the_nether",
                        "[World] Alex minecraft:the_nether",
                        "[Alex] You are not allowed in minecraft:the_nether!",
                        "[World] Alex minecraft:overworld",
                        "[Bob] You are not allowed in minecraft:the_end!",
                        "[World] Bob minecraft:the_end");
    }

    /**
     * Steve joins into a locked dimension and Alex respawns without a pass, and both are moved to
     * the overworld. Bob's second denial prints again without any wait because logging out cleared
     * his throttle.
     */
    @Test
    void forgeChecksPlacesAtLoginAndRespawnAndForgetsDenialsAtLogout() {
        ServerConsole.run("forge", game,
                "dimtoggle lock minecraft:the_nether", "join Steve minecraft:the_nether", "where Steve",
                "join Alex minecraft:the_end", "dimtoggle pass minecraft:the_end Alex 10m",
                "dimtoggle lock minecraft:the_end", "dimtoggle revoke minecraft:the_end Alex", "respawn Alex",
                "where Alex", "join Bob", "portal Bob minecraft:the_nether", "leave Bob", "join Bob",
                "portal Bob minecraft:the_nether")
                .printed("[Steve] You are not allowed in minecraft:the_nether!",
                        "[World] Steve minecraft:overworld", "[Alex] You are not allowed in minecraft:the_end!",
                        "[World] Alex minecraft:overworld")
                .printedTimes(2, "[Bob] You are not allowed to enter minecraft:the_nether!");
    }
}
