/*
 * Sets up the mod under Forge: it migrates legacy settings, initializes the shared code for the
 * Forge platform and registers dimension control on the event bus.
 */
package dev.ralsato.dimtoggle.forge;

import dev.ralsato.dimtoggle.DimToggleMod;
import dev.ralsato.dimtoggle.config.ModConfig;
import dev.ralsato.dimtoggle.platform.RuntimePlatform;

import java.nio.file.Path;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod("dimtoggle")
public final class Entrypoint {

    public Entrypoint() {
        Path configDirectory = FMLPaths.CONFIGDIR.get();
        // Migration runs first, so any file it writes is already present when the same directory
        // reaches initialize.
        LegacyConfigMigration.migrate(configDirectory);
        ModConfig config = DimToggleMod.initialize(new RuntimePlatform("forge", configDirectory));
        MinecraftForge.EVENT_BUS.register(new ForgeDimensionControl(config, configDirectory));
    }
}
