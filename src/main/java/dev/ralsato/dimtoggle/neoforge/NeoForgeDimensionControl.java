/*
 * Adapts NeoForge events to FabricDimensionControl. Each handler passes on the server, dispatcher
 * or target dimension from its event, and the travel handler cancels a player's move to a
 * dimension when mayTravel refuses it.
 */
package dev.ralsato.dimtoggle.neoforge;

import dev.ralsato.dimtoggle.config.ModConfig;
import dev.ralsato.dimtoggle.fabric.FabricDimensionControl;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * NeoForge runs on the same Mojang-named game code as Fabric, and FabricDimensionControl calls no
 * Fabric API, so this handler hands each NeoForge event on to it.
 */
public final class NeoForgeDimensionControl {

    /**
     * Makes the same initialize call as the Fabric entry point, with the loaded config and folder.
     */
    public NeoForgeDimensionControl(ModConfig config, Path configDir) {
        FabricDimensionControl.initialize(config, configDir);
    }

    @SubscribeEvent
    public void started(ServerStartedEvent event) {
        FabricDimensionControl.onServerStarted(event.getServer());
    }

    @SubscribeEvent
    public void stopped(ServerStoppedEvent event) {
        FabricDimensionControl.onServerStopped();
    }

    @SubscribeEvent
    public void tick(ServerTickEvent.Post event) {
        FabricDimensionControl.tick(event.getServer());
    }

    @SubscribeEvent
    public void commands(RegisterCommandsEvent event) {
        FabricDimensionControl.registerCommands(event.getDispatcher());
    }

    @SubscribeEvent
    public void travel(EntityTravelToDimensionEvent event) {
        // Only players are gated; the dimension is refused when the shared gate says no.
        if (event.getEntity() instanceof ServerPlayer player
                && !FabricDimensionControl.mayTravel(player, event.getDimension().identifier().toString())) {
            // A cancelled travel event keeps the player in the current dimension.
            event.setCanceled(true);
        }
    }
}
