/*
 * Boots each of the three loaders, checks that the mod loads and that commands with and without a
 * leading slash work, and checks that an unknown command is reported and the server stops with
 * status 0.
 */
package dev.ralsato.dimtoggle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class StartTest {
    @TempDir
    Path game;

    @ParameterizedTest
    @ValueSource(strings = {"forge", "neoforge", "fabric"})
    void eachLoaderLoadsTheModAndItAnswersCommands(String loader) {
        // "/dt list" shows that a leading slash is accepted and that the alias lists the lock made
        // by the full command.
        ServerConsole console = ServerConsole.run(loader, game,
                "dimtoggle lock minecraft:the_nether", "/dt list", "no such command");
        assertEquals(0, console.status());
        console.printed("[Server] Loading mod dimtoggle",
                "[Server] Locked minecraft:the_nether permanently",
                "minecraft:the_nether: permanent",
                "[Server] Unknown or incomplete command: no such command",
                "[Server] Stopped");
    }
}
