// Stand-in for Brigadier's StringArgumentType.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

/** A text argument: either one word or the rest of the line. */
public class StringArgumentType implements ArgumentType<String> {
    /**
     * Brigadier also offers string(), a word or a quoted phrase; this stub has only the word and
     * greedy forms.
     */
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    /** One token of the characters 0-9, A-Z, a-z, _, -, . and +; stops at any other. */
    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    /** Everything left on the line, spaces included. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) {
        if (greedy) {
            String text = reader.getRemaining();
            reader.setCursor(reader.getString().length());
            return text;
        }
        int start = reader.getCursor();
        while (reader.canRead() && (Character.isLetterOrDigit(reader.peek()) && reader.peek() < 128 || "_-.+".indexOf(reader.peek()) >= 0)) {
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor());
    }
}
