// Stand-in for Minecraft's Block: a kind of block, whether it is solid, and its default state.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class Block {
    private final String id;
    private final boolean solid;
    private final BlockState defaultState;

    Block(String id, boolean solid, Map<Property<?>, Object> defaults) {
        this.id = id;
        this.solid = solid;
        this.defaultState = new BlockState(this, defaults);
    }

    public boolean isSolid() {
        return solid;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    @Override
    public String toString() {
        return id;
    }
}
