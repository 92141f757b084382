// Stand-in for Minecraft's BlockStateProperties: the horizontal axis of a nether portal.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final Property<Direction.Axis> HORIZONTAL_AXIS = new Property<>("axis");
    public static final Property<Direction.Axis> f_61364_ = HORIZONTAL_AXIS;

    private BlockStateProperties() {
    }
}
