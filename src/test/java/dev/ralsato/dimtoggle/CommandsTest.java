/*
 * Runs each dimtoggle console command against a booted server for the Forge and Fabric loader
 * strings and checks the text it prints. Every call to ServerConsole.run boots a fresh server on
 * the test's game directory. Where a test calls it twice, the second boot reads the files the
 * first one wrote, so the second set of checks shows what survives a restart. All checks are
 * substring matches over the whole output, so the order of the printed lines is never asserted.
 * Lines such as join, portal, where, as, op and tick act on simulated players, and their results
 * print under the [World] prefix.
 */
package dev.ralsato.dimtoggle;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Each /dimtoggle command at the stand-in server's console, on the Forge control and the shared one. */
class CommandsTest {
    /**
     * JUnit gives each parameterised invocation its own empty directory, and both boots inside one
     * test share it.
     */
    @TempDir
    Path game;

    @ParameterizedTest
    @ValueSource(strings = {"forge", "fabric"})
    void lockEjectsPlayersAndUnlockTellsEveryoneAndBothOutliveARestart(String loader) {
        // "10x" is refused as a duration and nothing gets locked. The 2h lock sends Steve to
        // overworld spawn at 0.50 64.00 0.50. "dt enable" is the alias locking the_end
        // permanently, which moves Alex. The unlock message reaches both online players. "disable"
        // on the already unlocked nether answers "Dimension is not locked", so it behaves as
        // unlock.
        ServerConsole.run(loader, game,
                "join Steve minecraft:the_nether", "join Alex minecraft:the_end",
                "dimtoggle lock minecraft:the_nether 10x",
                "dimtoggle lock minecraft:the_nether 2h", "where Steve",
                "dt enable minecraft:the_end", "where Alex",
                "dimtoggle unlock minecraft:the_nether", "dimtoggle disable minecraft:the_nether")
                .printed("[Server] Could not lock dimension: Invalid duration",
                        "[Server] Locked minecraft:the_nether for 2h",
                        "[Steve] You have been returned to spawn: minecraft:the_nether is locked!",
                        "[World] Steve minecraft:overworld 0.50 64.00 0.50",
                        "[Server] Locked minecraft:the_end permanently",
                        "[World] Alex minecraft:overworld",
                        "[Alex] Dimension unlocked: minecraft:the_nether",
                        "[Steve] Dimension unlocked: minecraft:the_nether",
                        "[Server] Dimension is not locked: minecraft:the_nether");
        // After the restart only the permanent the_end lock is listed, because the nether lock was
        // lifted before the first server stopped.
        ServerConsole.run(loader, game, "dimtoggle list")
                .printed("minecraft:the_end: permanent").notPrinted("minecraft:the_nether:");
    }

    @ParameterizedTest
    @ValueSource(strings = {"forge", "fabric"})
    void settingsShowInListAndInfoAfterARestart(String loader) {
        // Sets every per-dimension setting plus the two global bypass flags, so the restart below
        // can show that all of them were saved. The 1h lock and the allow lines print nothing that
        // is checked here.
        ServerConsole.run(loader, game,
                "dimtoggle lock minecraft:the_end 1h", "dimtoggle limit minecraft:the_nether 5",
                "dimtoggle minlevel minecraft:the_nether 10", "dimtoggle requireitem minecraft:the_end ender_pearl",
                "dimtoggle consumeitem minecraft:the_end true", "dimtoggle message minecraft:the_end Come back later",
                "dimtoggle allow minecraft:the_end Steve", "dimtoggle allowgroup minecraft:the_end builders",
                "dimtoggle pass minecraft:the_end Alex 30m", "dimtoggle allowops false", "dimtoggle allowspectators true")
                .printed("[Server] Set capacity limit for minecraft:the_nether to 5 players.",
                        "[Server] Required experience level for minecraft:the_nether set to 10",
                        "[Server] Required item for minecraft:the_end set to ender_pearl",
                        "[Server] Item consumption for minecraft:the_end set to: true",
                        "[Server] Set lockout notice for minecraft:the_end to: Come back later",
                        "[Server] Granted 30m access pass for Alex to enter minecraft:the_end",
                        "[Server] Operators bypass locks set to: false",
                        "[Server] Spectators bypass locks set to: true");
        // Steve joining the_end makes the capacity read 1. Time spent since the first boot makes
        // the 1h lock show 59m and the 30m pass show 29m, with the remainder rounded down. "info"
        // without a dimension reports minecraft:overworld, which is unlocked. allowops and
        // allowspectators without a value print the current flag.
        ServerConsole.run(loader, game, "join Steve minecraft:the_end", "dimtoggle list",
                "dimtoggle info minecraft:the_end", "dimtoggle info", "dimtoggle allowops", "dimtoggle allowspectators")
                .printed("minecraft:the_end: ", " left", "Operators bypass locks: false", "Spectators bypass locks: true",
                        "minecraft:the_nether: 5 max", "minecraft:the_nether: Level 10", "minecraft:the_end: ender_pearl",
                        "Lock Status: LOCKED (Expires in 59m", "Capacity: 1 / Unlimited",
                        "Required Item: ender_pearl (Consumed on entry)", "Lock Notice: Come back later",
                        "Whitelisted: 1 players, 1 groups", "Active Passes: 1", " - Alex (29m remaining)",
                        "=== [ DimToggle: minecraft:overworld ] ===", "Lock Status: UNLOCKED");
    }

    @ParameterizedTest
    @ValueSource(strings = {"forge", "fabric"})
    void allowlistsReportWhatIsAlreadyThereOrMissing(String loader) {
        // Name matching ignores case: "steve" after "Steve" is reported as already allowed and
        // echoes the name as typed. Removing an entry works once, and the second attempt reports
        // that it is missing. Groups behave the same way.
        ServerConsole.run(loader, game,
                "dimtoggle allow minecraft:the_end Steve", "dimtoggle allow minecraft:the_end steve",
                "dimtoggle disallow minecraft:the_end Steve", "dimtoggle disallow minecraft:the_end Steve",
                "dimtoggle allowgroup minecraft:the_end builders", "dimtoggle allowgroup minecraft:the_end builders",
                "dimtoggle disallowgroup minecraft:the_end builders", "dimtoggle disallowgroup minecraft:the_end builders")
                .printed("[Server] Allowed player Steve to enter minecraft:the_end",
                        "[Server] Player steve is already allowed for minecraft:the_end",
                        "[Server] Removed player Steve from minecraft:the_end allowlist",
                        "[Server] Player Steve is not in minecraft:the_end allowlist",
                        "[Server] Allowed group builders to enter minecraft:the_end",
                        "[Server] Group builders is already allowed for minecraft:the_end",
                        "[Server] Removed group builders from minecraft:the_end allowlist",
                        "[Server] Group builders is not in minecraft:the_end allowlist");
    }

    @ParameterizedTest
    @ValueSource(strings = {"forge", "fabric"})
    void requirementsAreClearedAndOutOfRangeValuesRefused(String loader) {
        // A limit of 0 and a minlevel of -1 fail at command parsing and never reach the config.
        // The final info shows "0 / Unlimited" because nobody is inside and the limit was removed,
        // and the Lock Notice line is absent once the message is cleared.
        ServerConsole.run(loader, game,
                "dimtoggle limit minecraft:the_end 0", "dimtoggle minlevel minecraft:the_end -1",
                "dimtoggle limit minecraft:the_end 3", "dimtoggle unlimit minecraft:the_end",
                "dimtoggle requireitem minecraft:the_end diamond", "dimtoggle clearitem minecraft:the_end",
                "dimtoggle message minecraft:the_end Closed", "dimtoggle clearmessage minecraft:the_end",
                "dimtoggle info minecraft:the_end")
                .printed("Unknown or incomplete command: dimtoggle limit minecraft:the_end 0",
                        "Unknown or incomplete command: dimtoggle minlevel minecraft:the_end -1",
                        "[Server] Removed capacity limit for minecraft:the_end",
                        "[Server] Cleared required item for minecraft:the_end",
                        "[Server] Cleared custom lockout notice for minecraft:the_end",
                        "Capacity: 0 / Unlimited", "Required Item: None")
                .notPrinted("Lock Notice");
    }

    @ParameterizedTest
    @ValueSource(strings = {"forge", "fabric"})
    void passesAreGrantedAndRevokedOnce(String loader) {
        // "soon" is not a duration, so no pass exists until the 10m one. The first revoke succeeds
        // and the second finds no active pass.
        ServerConsole.run(loader, game,
                "dimtoggle pass minecraft:the_end Steve soon", "dimtoggle pass minecraft:the_end Steve 10m",
                "dimtoggle revoke minecraft:the_end Steve", "dimtoggle revoke minecraft:the_end Steve")
                .printed("[Server] Failed to grant pass: Invalid duration",
                        "[Server] Granted 10m access pass for Steve to enter minecraft:the_end",
                        "[Server] Revoked access pass for Steve from minecraft:the_end",
                        "[Server] Player Steve does not have an active pass for minecraft:the_end");
    }

    @ParameterizedTest
    @ValueSource(strings = {"forge", "fabric"})
    void evictMovesThoseWhoMayNotStayOrEveryone(String loader) {
        // The lock already moves Steve out, and Alex is allowlisted, so a plain evict moves 0
        // players. Adding "all" ignores the allowlist and moves Alex as well, giving 1. Notch
        // stays in the overworld and is never counted.
        ServerConsole.run(loader, game,
                "join Steve minecraft:the_nether", "join Alex", "portal Alex minecraft:the_nether", "join Notch",
                "dimtoggle allow minecraft:the_nether Alex", "dimtoggle lock minecraft:the_nether",
                "dimtoggle evict minecraft:the_nether", "dimtoggle evict minecraft:the_nether all", "where Alex")
                .printed("[Server] Evicted 0 player(s) from minecraft:the_nether",
                        "[Alex] [DimToggle] You have been evicted from minecraft:the_nether to spawn.",
                        "[Server] Evicted 1 player(s) from minecraft:the_nether",
                        "[World] Alex minecraft:overworld");
    }

    @ParameterizedTest
    @ValueSource(strings = {"forge", "fabric"})
    void checkReportsAnOnlinePlayersAccessAndBroadcastReachesThoseInside(String loader) {
        // Steve is level 0 against a minimum of 5, so the check denies him even though the_end is
        // unlocked. Herobrine never joined. The broadcast reaches Steve inside the_end only, and
        // Alex in the overworld gets nothing.
        ServerConsole.run(loader, game,
                "join Steve minecraft:the_end", "join Alex", "dimtoggle minlevel minecraft:the_end 5",
                "dimtoggle check Steve minecraft:the_end", "dimtoggle check Herobrine minecraft:the_end",
                "dimtoggle broadcast minecraft:the_end Dragon fight at noon")
                .printed("=== [ DimToggle Access Check: Steve -> minecraft:the_end ] ===", "Dimension Locked: NO",
                        "Level Check: FAIL (Lvl 0 < 5)", "Final Verdict: DENIED ACCESS",
                        "[Server] Player not found online: Herobrine",
                        "[Steve] [minecraft:the_end] Dragon fight at noon",
                        "[Server] Broadcast sent to 1 player(s) in minecraft:the_end")
                .notPrinted("[Alex] [minecraft:the_end]");
    }

    @ParameterizedTest
    @ValueSource(strings = {"forge", "fabric"})
    void reloadReadsTheFileAndKeepsTheOldConfigWhenItIsBroken(String loader) {
        // The first boot creates this file with default settings, and the Runnables edit it while
        // that same server is running.
        Path file = game.resolve("config/dimtoggle.json");
        // The cast gives each lambda a target type inside the Object varargs. Each edit runs only
        // when the server asks for the line after the preceding command. The replace depends on
        // the file holding exactly "\"allowOps\": true". The broken reload fails and keeps the
        // earlier config, so "false" prints twice: once after the good reload and once after the
        // failed one.
        ServerConsole.run(loader, game, "dimtoggle allowops",
                (Runnable) () -> write(file, read(file).replace("\"allowOps\": true", "\"allowOps\": false")),
                "dimtoggle reload", "dimtoggle allowops",
                (Runnable) () -> write(file, "{ broken"),
                "dimtoggle reload", "dimtoggle allowops")
                .printed("Operators bypass locks: true", "[Server] DimToggle configuration reloaded.",
                        "[Server] Failed to reload configuration")
                .printedTimes(2, "Operators bypass locks: false");
    }

    /**
     * Wraps IOException so the helper can be called from Runnable.run, which cannot throw checked
     * exceptions.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException exception) {
            throw new java.io.UncheckedIOException(exception);
        }
    }

    /**
     * Same unchecked wrapping as read, for the same Runnable reason.
     */
    private static void write(Path file, String text) {
        try {
            Files.writeString(file, text);
        } catch (java.io.IOException exception) {
            throw new java.io.UncheckedIOException(exception);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"forge", "fabric"})
    void aliasDoesTheSameAndNeedsTheSamePermission(String loader) {
        // Before Steve is made an operator, both the alias and the full name answer "Unknown or
        // incomplete command", so the permission check hides the command rather than refusing it.
        // After "op Steve" the alias locks the_end.
        ServerConsole.run(loader, game,
                "join Steve", "as Steve dt lock minecraft:the_end", "as Steve dimtoggle lock minecraft:the_end",
                "op Steve", "as Steve dt lock minecraft:the_end")
                .printed("[Steve] Unknown or incomplete command: dt lock minecraft:the_end",
                        "[Steve] Unknown or incomplete command: dimtoggle lock minecraft:the_end",
                        "[Steve] Locked minecraft:the_end permanently");
    }
}
