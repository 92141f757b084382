// Stand-in for Minecraft's ResourceLocation, the older game versions' name for an Identifier.
package net.minecraft.resources;

public class ResourceLocation extends Identifier {
    public ResourceLocation(String id) {
        super(id);
    }
}
