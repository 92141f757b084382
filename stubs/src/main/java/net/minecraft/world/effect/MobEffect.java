// Stand-in for Minecraft's MobEffect: a status effect, as a plain value.
package net.minecraft.world.effect;

public record MobEffect(String id) {
}
