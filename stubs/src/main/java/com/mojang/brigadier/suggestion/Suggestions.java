// Stand-in for Brigadier's Suggestions.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The suggested texts, in the order they were added. */
public class Suggestions {
    /**
     * Brigadier's Suggestions holds Suggestion objects with a text range; this stub holds plain
     * strings.
     */
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }

    public List<String> getList() {
        return list;
    }
}
