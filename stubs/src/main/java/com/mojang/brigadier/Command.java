// Stand-in for Brigadier's Command.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** The code a command node runs once a whole input line has been matched. */
@FunctionalInterface
public interface Command<S> {
    /**
     * Brigadier's Command also declares the constant SINGLE_SUCCESS = 1; this stub has no such
     * constant.
     */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
