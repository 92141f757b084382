// Stand-in for Minecraft's IdentifierArgument: a namespace:path argument (a bare path means minecraft:).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.resources.Identifier;

public final class IdentifierArgument implements ArgumentType<Identifier> {
    public static IdentifierArgument id() {
        return new IdentifierArgument();
    }

    public static Identifier getId(CommandContext<?> context, String name) {
        return context.getArgument(name, Identifier.class);
    }

    @Override
    public Identifier parse(StringReader reader) throws CommandSyntaxException {
        return read(reader, Identifier::parse);
    }

    static <T extends Identifier> T read(StringReader reader, java.util.function.Function<String, T> factory)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        // Reads an unquoted word, whereas the game reads the characters an identifier allows, so
        // the two may end the token at different places.
        String text = reader.readUnquotedString();
        try {
            return factory.apply(text);
        } catch (IllegalArgumentException exception) {
            reader.setCursor(start);
            throw new CommandSyntaxException(exception.getMessage());
        }
    }
}
