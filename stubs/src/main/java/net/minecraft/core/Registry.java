// Stand-in for Minecraft's Registry; only the key of the dimension registry (older game versions).
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface Registry<T> {
    ResourceKey<Registry<Level>> f_122819_ = ResourceKey.createRegistryKey(Identifier.parse("dimension"));
}
