// Stand-in for Minecraft's MobEffectInstance: an effect with its length in ticks and strength.
package net.minecraft.world.effect;

public record MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible,
        boolean showIcon) {
}
