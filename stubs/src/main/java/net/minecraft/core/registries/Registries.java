// Stand-in for Minecraft's Registries: the key of the dimension registry.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class Registries {
    public static final ResourceKey<Registry<Level>> DIMENSION = Registry.f_122819_;

    private Registries() {
    }
}
