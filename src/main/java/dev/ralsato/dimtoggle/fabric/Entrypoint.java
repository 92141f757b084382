/*
 * Fabric entry point. It loads the configuration through the shared start-up code, hands it and
 * the config folder to FabricDimensionControl, and then routes the server start, stop and
 * end-of-tick events and command registration to that class.
 */
package dev.ralsato.dimtoggle.fabric;

import dev.ralsato.dimtoggle.DimToggleMod;
import dev.ralsato.dimtoggle.config.ModConfig;
import dev.ralsato.dimtoggle.platform.RuntimePlatform;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;

public final class Entrypoint implements ModInitializer {
    @Override
    public void onInitialize() {
        Path configDirectory = FabricLoader.getInstance().getConfigDir();
        // If the configuration cannot be loaded this throws, so no handler below is registered.
        ModConfig config = DimToggleMod.initialize(new RuntimePlatform("fabric", configDirectory));
        // Runs before the hooks are registered, so the handlers receive events only after
        // FabricDimensionControl.initialize has run.
        FabricDimensionControl.initialize(config, configDirectory);
        ServerLifecycleEvents.SERVER_STARTED.register(FabricDimensionControl::onServerStarted);
        // The lambda drops the server argument, because onServerStopped takes none.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> FabricDimensionControl.onServerStopped());
        ServerTickEvents.END_SERVER_TICK.register(FabricDimensionControl::tick);
        CommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess, environment) -> FabricDimensionControl.registerCommands(dispatcher));
    }
}
