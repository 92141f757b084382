// Stand-in for Minecraft's SimpleParticleType: a particle kind, as a plain value.
package net.minecraft.core.particles;

public record SimpleParticleType(String id) {
}
