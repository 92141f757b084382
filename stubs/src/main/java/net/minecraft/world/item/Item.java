// Stand-in for Minecraft's Item: one kind of item per id, with its description id.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class Item {
    private static final Map<Identifier, Item> ITEMS = new HashMap<>();

    private final Identifier id;

    private Item(Identifier id) {
        this.id = id;
    }

    /** The item of that id (a bare path means minecraft:), the same object for the same id. */
    public static Item byId(String id) {
        return ITEMS.computeIfAbsent(Identifier.parse(id), Item::new);
    }

    public Identifier getId() {
        return id;
    }

    public String getDescriptionId() {
        return "item." + id.getNamespace() + "." + id.getPath();
    }

    public String m_5524_() {
        return getDescriptionId();
    }

    @Override
    public String toString() {
        return id.getPath();
    }
}
