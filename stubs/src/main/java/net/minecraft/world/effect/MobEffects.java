// Stand-in for Minecraft's MobEffects: Slowness, by its Mojang and SRG names.
package net.minecraft.world.effect;

public final class MobEffects {
    public static final MobEffect SLOWNESS = new MobEffect("minecraft:slowness");
    public static final MobEffect f_19597_ = SLOWNESS;

    private MobEffects() {
    }
}
