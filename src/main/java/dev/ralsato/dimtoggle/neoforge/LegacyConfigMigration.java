/*
 * Reads three settings from the old TOML file, checks their types and every dimension ID, and
 * writes them out as a new ModConfig. Any failure surfaces as an IllegalStateException that names
 * the old file.
 */
package dev.ralsato.dimtoggle.neoforge;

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

/**
 * Converts the legacy TOML configuration into the JSON format when no JSON
 * configuration exists yet.
 */
final class LegacyConfigMigration {
    private LegacyConfigMigration() {
    }

    static void migrate(Path directory) {
        Path current = directory.resolve(ModConfig.FILE_NAME);
        Path previous = directory.resolve("dimtoggle-common.toml");
        // Does nothing if the new file already exists, so existing settings are never overwritten,
        // or if there is no legacy file to convert.
        if (Files.exists(current) || !Files.isRegularFile(previous)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(previous, StandardCharsets.UTF_8)) {
            CommentedConfig legacy = new TomlParser().parse(reader);
            Object luckPerms = legacy.get("enableLuckPerms");
            Object spawn = legacy.get("teleportToSpawn");
            Object dimensions = legacy.get("restrictedDimensions");
            // A missing key reads as null, which fails instanceof, so a partial file is rejected
            // rather than half-migrated.
            if (!(luckPerms instanceof Boolean) || !(spawn instanceof Boolean)
                    || !(dimensions instanceof List<?>)) {
                throw new IOException("Missing or invalid legacy settings");
            }
            ModConfig migrated = new ModConfig();
            migrated.enableLuckPerms = (Boolean) luckPerms;
            migrated.teleportToSpawn = (Boolean) spawn;
            // A fresh list means the output holds only the legacy entries, in their original
            // order.
            migrated.restrictedDimensions = new ArrayList<>();
            for (Object entry : (List<?>) dimensions) {
                // The first non-string or invalid ID stops the whole migration, so nothing is
                // written from partial data.
                if (!(entry instanceof String id) || !DimensionLocks.validId(id)) {
                    throw new IOException("Invalid dimension ID in legacy settings");
                }
                migrated.restrictedDimensions.add(id);
            }
            migrated.writeNew(directory);
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException(
                    "Could not migrate DimToggle configuration from " + previous, exception);
        }
    }
}
