// Stand-in for Brigadier's CommandNode.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * One node of the command tree: its children (kept in the order they were added), who may use it,
 * an optional node to forward to, and an optional command to run when the line ends here.
 */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Command<S> command;
    private final Predicate<S> requirement;
    private final CommandNode<S> redirect;

    protected CommandNode(Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) {
        this.command = command;
        this.requirement = requirement;
        this.redirect = redirect;
    }

    public abstract String getName();

    /**
     * Reads this node's text at the reader's cursor. Returns false when the text is not this
     * node's; argument nodes put their parsed value into arguments, or throw when their type
     * refuses the text.
     */
    public abstract boolean parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

    public Collection<CommandNode<S>> getChildren() {
        return Collections.unmodifiableCollection(children.values());
    }

    /** Adds a child; a child already there with the same name is replaced. */
    public void addChild(CommandNode<S> node) {
        // Brigadier merges a child that has the same name: it keeps the old node, takes the new
        // node's command if it has one, and adds the new node's children. This stub drops the old
        // node and its children.
        children.put(node.getName(), node);
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public CommandNode<S> getRedirect() {
        return redirect;
    }
}
