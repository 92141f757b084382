// Stand-in for Minecraft's ParticleTypes: the particles the mod spawns, by Mojang and SRG names.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType PORTAL = new SimpleParticleType("minecraft:portal");
    public static final SimpleParticleType ENCHANTED_HIT = new SimpleParticleType("minecraft:enchanted_hit");
    public static final SimpleParticleType f_123760_ = PORTAL;
    public static final SimpleParticleType f_123808_ = ENCHANTED_HIT;

    private ParticleTypes() {
    }
}
