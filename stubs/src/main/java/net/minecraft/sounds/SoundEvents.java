// Stand-in for Minecraft's SoundEvents: the sounds the mod plays, by Mojang and SRG names.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public final class SoundEvents {
    public static final Holder<SoundEvent> SHIELD_BLOCK = new Holder<>(new SoundEvent("minecraft:item.shield.block"));
    public static final SoundEvent ENDERMAN_TELEPORT = new SoundEvent("minecraft:entity.enderman.teleport");
    public static final SoundEvent f_12346_ = SHIELD_BLOCK.value();
    public static final SoundEvent f_11852_ = ENDERMAN_TELEPORT;

    private SoundEvents() {
    }
}
