/*
 * Runs when the loader constructs the mod: it prepares configuration in the config directory, then
 * registers dimension control on the NeoForge event bus with that configuration and directory.
 */
package dev.ralsato.dimtoggle.neoforge;

import dev.ralsato.dimtoggle.DimToggleMod;
import dev.ralsato.dimtoggle.config.ModConfig;
import dev.ralsato.dimtoggle.platform.RuntimePlatform;

import java.nio.file.Path;

import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;

@Mod("dimtoggle")
public final class Entrypoint {
    public Entrypoint() {
        Path directory = FMLPaths.CONFIGDIR.get();
        // Runs first, so any converted file is written before initialize receives the same
        // directory.
        LegacyConfigMigration.migrate(directory);
        ModConfig configuration = DimToggleMod.initialize(new RuntimePlatform("neoforge", directory));
        NeoForge.EVENT_BUS.register(new NeoForgeDimensionControl(configuration, directory));
    }
}
