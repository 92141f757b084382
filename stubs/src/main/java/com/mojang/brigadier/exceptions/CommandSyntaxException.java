// Stand-in for Brigadier's CommandSyntaxException.
package com.mojang.brigadier.exceptions;

/** Thrown when an input line can't be parsed or run; the message says why. */
public class CommandSyntaxException extends Exception {
    /**
     * Brigadier's constructor takes an exception type, a message, the input and a cursor; this
     * stub keeps only a text message.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
