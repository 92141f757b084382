// Stand-in for Brigadier's ArgumentType.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads one argument value at the reader's cursor, or refuses the text with an exception. */
public interface ArgumentType<T> {
    /**
     * Brigadier's ArgumentType also has default listSuggestions and getExamples methods; this stub
     * declares only parse.
     */
    T parse(StringReader reader) throws CommandSyntaxException;
}
