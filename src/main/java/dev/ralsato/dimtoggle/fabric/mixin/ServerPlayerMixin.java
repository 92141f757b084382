/*
 * Hooks ServerPlayer.teleport at its start. A move to a different level is sent to
 * FabricDimensionControl.mayTravel, and a refusal ends the call early with null, so the body of
 * teleport never runs.
 */
package dev.ralsato.dimtoggle.fabric.mixin;

import dev.ralsato.dimtoggle.fabric.FabricDimensionControl;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The Fabric portal gate: a player's teleport to another level is cancelled when
 * FabricDimensionControl.mayTravel refuses it.
 */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerMixin {
    /**
     * The descriptor selects the teleport overload that takes a TeleportTransition and returns a
     * ServerPlayer.
     */
    @Inject(method = "teleport(Lnet/minecraft/world/level/portal/TeleportTransition;)Lnet/minecraft/server/level/ServerPlayer;",
            at = @At("HEAD"), cancellable = true)
    private void dimtoggle$gateTravel(TeleportTransition transition, CallbackInfoReturnable<ServerPlayer> callback) {
        // The double cast is needed because the mixin class is not a ServerPlayer at compile time,
        // though it is one at run time.
        ServerPlayer player = (ServerPlayer) (Object) this;
        // A teleport within the same level is compared by reference and never gated.
        if (transition.newLevel() != player.level()
                && !FabricDimensionControl.mayTravel(player, transition.newLevel().dimension().identifier().toString())) {
            callback.setReturnValue(null);
        }
    }
}
