// Stand-in for Minecraft's BlockState: a block with its property values.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Object> values;

    public BlockState(Block block, Map<Property<?>, Object> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public boolean is(Block other) {
        return block == other;
    }

    /**
     * Only plain air counts here; in the game cave air and void air are air too.
     */
    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public boolean blocksMotion() {
        return block.isSolid();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Property<T> property) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException(block + " has no property " + property.name());
        }
        return (T) values.get(property);
    }

    public boolean m_60713_(Block other) {
        return is(other);
    }

    public boolean m_61138_(Property<?> property) {
        return hasProperty(property);
    }

    public <T> T m_61143_(Property<T> property) {
        return getValue(property);
    }
}
