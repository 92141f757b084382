// Stand-in for Brigadier's RootCommandNode.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import java.util.Map;

/** The top of a dispatcher's tree; it matches no text itself and holds the registered commands. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, source -> true, null);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public boolean parse(StringReader reader, Map<String, Object> arguments) {
        return false;
    }
}
