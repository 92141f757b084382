// Stand-in for Minecraft's ResourceLocationArgument (older game versions, SRG names): a
// namespace:path argument (a bare path means minecraft:).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.resources.ResourceLocation;

public final class ResourceLocationArgument implements ArgumentType<ResourceLocation> {
    public static ResourceLocationArgument m_106984_() {
        return new ResourceLocationArgument();
    }

    public static ResourceLocation m_107011_(CommandContext<?> context, String name) {
        return context.getArgument(name, ResourceLocation.class);
    }

    @Override
    public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
        return IdentifierArgument.read(reader, ResourceLocation::new);
    }
}
