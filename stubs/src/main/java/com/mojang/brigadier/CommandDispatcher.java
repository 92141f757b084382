// Stand-in for Brigadier's CommandDispatcher.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the command tree and runs input lines against it. A line (without its leading '/') is
 * matched one space-separated token at a time, trying each usable child in turn and backing up
 * to the next sibling when a branch leads nowhere.
 */
public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command";

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public CommandDispatcher() {
    }

    /** Builds the command, adds it under the root and returns its node. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Failure failure = new Failure();
        Match<S> match = matchChildren(root, reader, source, new LinkedHashMap<>(), failure);
        if (match == null) {
            throw failure.toException(input);
        }
        return match.node.getCommand().run(new CommandContext<>(source, match.arguments));
    }

    /** Tries the children of parent at the cursor; returns null (and notes why) when none leads to a command. */
    private Match<S> matchChildren(CommandNode<S> parent, StringReader reader, S source,
            Map<String, Object> arguments, Failure failure) {
        int start = reader.getCursor();
        // Brigadier tries a literal child alone when the next word equals it, and never backs up
        // from that literal to argument children. This stub tries every usable literal first, then
        // every argument child, and backs up from any branch that leads nowhere.
        for (CommandNode<S> child : literalsFirst(parent)) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                if (!child.parse(reader, childArguments)) {
                    continue;
                }
            } catch (CommandSyntaxException e) {
                failure.note(e.getMessage(), start);
                continue;
            }
            if (reader.canRead() && reader.peek() != ' ') {
                failure.note("Expected a space after '" + child.getName() + "'", reader.getCursor());
                continue;
            }
            Match<S> match = matchAfter(child, reader, source, childArguments, failure);
            if (match != null) {
                return match;
            }
        }
        reader.setCursor(start);
        failure.note(UNKNOWN, start);
        return null;
    }

    /** Carries on after node has matched: runs it if the input is used up, else matches the next token. */
    private Match<S> matchAfter(CommandNode<S> node, StringReader reader, S source,
            Map<String, Object> arguments, Failure failure) {
        if (!reader.canRead()) {
            if (node.getCommand() == null) {
                failure.note(UNKNOWN, reader.getCursor());
                return null;
            }
            return new Match<>(node, arguments);
        }
        reader.skip();
        if (!reader.canRead() || reader.peek() == ' ') {
            failure.note(UNKNOWN, reader.getCursor());
            return null;
        }
        CommandNode<S> next = node.getRedirect() != null ? node.getRedirect() : node;
        return matchChildren(next, reader, source, arguments, failure);
    }

    private List<CommandNode<S>> literalsFirst(CommandNode<S> parent) {
        List<CommandNode<S>> ordered = new ArrayList<>();
        List<CommandNode<S>> others = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (child instanceof LiteralCommandNode) {
                ordered.add(child);
            } else {
                others.add(child);
            }
        }
        ordered.addAll(others);
        return ordered;
    }

    private static final class Match<S> {
        final CommandNode<S> node;
        final Map<String, Object> arguments;

        Match(CommandNode<S> node, Map<String, Object> arguments) {
            this.node = node;
            this.arguments = arguments;
        }
    }

    /** Keeps the reason found furthest into the line; at the same spot the first reason noted wins. */
    private static final class Failure {
        String message = UNKNOWN;
        int cursor = -1;

        void note(String message, int cursor) {
            if (cursor > this.cursor) {
                this.message = message;
                this.cursor = cursor;
            }
        }

        CommandSyntaxException toException(String input) {
            int at = Math.max(cursor, 0);
            // Brigadier's message shows at most the ten characters before the cursor, after "...".
            // This stub shows the whole line up to the cursor.
            return new CommandSyntaxException(message + " at position " + at + ": "
                    + input.substring(0, at) + "<--[HERE]");
        }
    }
}
