// Stand-in for Minecraft's TeleportTransition: where a travel to another level leads.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;

public record TeleportTransition(ServerLevel newLevel, double x, double y, double z) {
}
