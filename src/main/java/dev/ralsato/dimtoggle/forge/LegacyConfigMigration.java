/*
 * Converts the legacy dimtoggle-common.toml settings into the current config file at most once per
 * config directory. It parses the TOML, checks the three legacy keys and every dimension ID,
 * copies them into a fresh ModConfig and writes it with writeNew.
 */
package dev.ralsato.dimtoggle.forge;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import dev.ralsato.dimtoggle.config.ModConfig;
import dev.ralsato.dimtoggle.gameplay.DimensionLocks;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

final class LegacyConfigMigration {
    private LegacyConfigMigration() {
    }

    static void migrate(Path configDirectory) {
        Path legacy = configDirectory.resolve("dimtoggle-common.toml");
        // Skipped when the new file already exists, so migration never overwrites it, or when
        // there is no legacy file to read.
        if (Files.exists(configDirectory.resolve(ModConfig.FILE_NAME)) || !Files.isRegularFile(legacy)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(legacy, StandardCharsets.UTF_8)) {
            CommentedConfig toml = new TomlParser().parse(reader);
            Object luckPerms = toml.get("enableLuckPerms");
            Object teleportToSpawn = toml.get("teleportToSpawn");
            Object rawDimensions = toml.get("restrictedDimensions");
            // A missing key reads as null and fails its instanceof check, so all three keys are
            // required.
            if (!(luckPerms instanceof Boolean) || !(teleportToSpawn instanceof Boolean) || !(rawDimensions instanceof List<?>)) {
                throw new IOException("Missing or invalid legacy settings");
            }

            ModConfig migrated = new ModConfig();
            migrated.enableLuckPerms = (Boolean) luckPerms;
            migrated.teleportToSpawn = (Boolean) teleportToSpawn;
            migrated.restrictedDimensions = new ArrayList<>();
            for (Object raw : (List<?>) rawDimensions) {
                // Null or non-string entries fail the pattern too; one bad ID aborts the whole
                // migration before anything is written.
                if (!(raw instanceof String id) || !DimensionLocks.validId(id)) {
                    throw new IOException("Invalid dimension ID in legacy settings");
                }
                migrated.restrictedDimensions.add(id);
            }
            migrated.writeNew(configDirectory);
        } catch (IOException | RuntimeException exception) {
            // Parse errors and other runtime failures are wrapped alongside I/O errors, so a
            // broken legacy file stops startup instead of being ignored.
            throw new IllegalStateException("Could not migrate DimToggle configuration from " + legacy, exception);
        }
    }
}
