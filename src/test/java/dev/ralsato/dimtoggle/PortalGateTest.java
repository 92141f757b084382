/*
 * Drives simulated players through portals and checks whether the mod lets them travel or keeps
 * them in their current dimension. It covers a plain lock, each way past a lock, the capacity,
 * level and item checks in turn, and how often a denial message repeats. Every test boots one
 * server through ServerConsole in a fresh temp directory.
 */
package dev.ralsato.dimtoggle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The portal gate through the stand-in server, on the Forge control and the shared one. */
class PortalGateTest {
    /**
     * A fresh directory per invocation, so a config written by one loader's run never leaks into
     * another's.
     */
    @TempDir
    Path game;

    @ParameterizedTest
    @ValueSource(strings = {"forge", "neoforge", "fabric"})
    void aLockRefusesAndPushesBackUntilUnlocked(String loader) {
        // "the_nether" without a namespace still hits the minecraft:the_nether lock. The refused
        // player is left at 0.50 64.35 -2.00 rather than the join position. After the unlock the
        // same portal succeeds. This test also runs on neoforge.
        ServerConsole.run(loader, game,
                "join Steve", "dimtoggle lock minecraft:the_nether", "portal Steve the_nether", "where Steve",
                "dimtoggle unlock minecraft:the_nether", "portal Steve minecraft:the_nether", "where Steve", "tick 20")
                .printed("[Steve] You are not allowed to enter minecraft:the_nether!",
                        "[World] Steve was kept in minecraft:overworld",
                        "[World] Steve minecraft:overworld 0.50 64.35 -2.00",
                        "[World] Steve travelled to minecraft:the_nether",
                        "[World] Steve minecraft:the_nether");
    }

    @ParameterizedTest
    @ValueSource(strings = {"forge", "fabric"})
    void eachBypassLetsALockedDimensionIn(String loader) throws IOException {
        // The config file is written before the boot, so the first load reads these two flags
        // instead of writing defaults.
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/dimtoggle.json"), "{\"enableLuckPerms\": true, \"allowSpectators\": true}");
        // Each player reaches the locked nether by a different route: operator, spectator, name
        // allowlist, scoreboard team in an allowed group, LuckPerms group, LuckPerms node, or
        // timed pass. The node name is the dimension id with the colon turned into a dot. Nobody
        // has none of these, so that player is the control.
        ServerConsole console = ServerConsole.run(loader, game,
                "join Op", "op Op", "join Watcher", "spectator Watcher", "join Listed", "join Builder",
                "team Builder builders", "join Vip", "lp Vip group vip", "join Noded",
                "lp Noded permission dimtoggle.bypass.minecraft.the_nether true", "join Guest", "join Nobody",
                "dimtoggle lock minecraft:the_nether", "dimtoggle allow minecraft:the_nether Listed",
                "dimtoggle allowgroup minecraft:the_nether builders", "dimtoggle allowgroup minecraft:the_nether vip",
                "dimtoggle pass minecraft:the_nether Guest 10m",
                "portal Op minecraft:the_nether", "portal Watcher minecraft:the_nether",
                "portal Listed minecraft:the_nether", "portal Builder minecraft:the_nether",
                "portal Vip minecraft:the_nether", "portal Noded minecraft:the_nether",
                "portal Guest minecraft:the_nether", "portal Nobody minecraft:the_nether");
        // One travel line is expected per bypass, so a route that stopped working fails on that
        // player's name.
        for (String player : new String[] {"Op", "Watcher", "Listed", "Builder", "Vip", "Noded", "Guest"}) {
            console.printed("[World] " + player + " travelled to minecraft:the_nether");
        }
        console.printed("[World] Nobody was kept in minecraft:overworld");
    }

    @ParameterizedTest
    @ValueSource(strings = {"forge", "fabric"})
    void capacityLevelAndItemRefuseInTurnAndTheItemIsConsumedOnlyOnEntry(String loader) {
        // Alex inside fills the limit of 1, so Steve is refused for capacity. With the limit gone,
        // Bob holds the eye but is level 0 and fails on level, keeping his single eye. Carl passes
        // the level check but carries a pearl and fails on the item. Dave, at level 7 with two
        // eyes, enters and is left with one.
        ServerConsole.run(loader, game,
                "dimtoggle limit minecraft:the_end 1", "join Alex minecraft:the_end", "join Steve", "join Bob",
                "join Carl", "join Dave", "portal Steve minecraft:the_end",
                "dimtoggle unlimit minecraft:the_end", "dimtoggle minlevel minecraft:the_end 5",
                "dimtoggle requireitem minecraft:the_end ender_eye", "dimtoggle consumeitem minecraft:the_end true",
                "give Bob ender_eye", "portal Bob minecraft:the_end", "where Bob",
                "xp Carl 5", "give Carl ender_pearl", "portal Carl minecraft:the_end",
                "xp Dave 7", "give Dave ender_eye 2", "portal Dave minecraft:the_end", "where Dave")
                .printed("[Steve] Dimension minecraft:the_end is full! (1 players max)",
                        "[World] Steve was kept in minecraft:overworld",
                        "[Bob] You need at least Level 5 to enter minecraft:the_end!",
                        "[Carl] You must possess a ender_eye to enter minecraft:the_end!",
                        "[World] Bob minecraft:overworld 0.50 64.35 -2.00 minecraft:ender_eye x1",
                        "[Dave] [DimToggle] Consumed 1x ender_eye for entry into minecraft:the_end.",
                        "[World] Dave minecraft:the_end 0.50 64.00 0.50 minecraft:ender_eye x1");
    }

    @ParameterizedTest
    @ValueSource(strings = {"forge", "fabric"})
    void denialsAreThrottledAndTheNoticeReplacesTheBuiltInText(String loader) {
        // The second portal attempt straight after the first prints no repeat denial. After 3.1
        // seconds a denial prints again, and it shows the custom notice instead of the built-in
        // text.
        ServerConsole.run(loader, game,
                "join Steve", "dimtoggle lock minecraft:the_nether", "portal Steve minecraft:the_nether",
                "portal Steve minecraft:the_nether", "dimtoggle message minecraft:the_nether Closed for repairs",
                "sleep 3.1", "portal Steve minecraft:the_nether")
                .printedTimes(1, "[Steve] You are not allowed to enter minecraft:the_nether!")
                .printed("[Steve] [DimToggle] Closed for repairs");
    }
}
