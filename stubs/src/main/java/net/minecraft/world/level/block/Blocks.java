// Stand-in for Minecraft's Blocks: the blocks of the stand-in world, by Mojang and SRG names.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class Blocks {
    public static final Block AIR = new Block("minecraft:air", false, Map.of());
    public static final Block STONE = new Block("minecraft:stone", true, Map.of());
    public static final Block NETHER_PORTAL = new Block("minecraft:nether_portal", false,
            Map.of(BlockStateProperties.HORIZONTAL_AXIS, Direction.Axis.X));
    public static final Block END_PORTAL = new Block("minecraft:end_portal", false, Map.of());
    public static final Block f_50142_ = NETHER_PORTAL;
    public static final Block f_50257_ = END_PORTAL;

    private Blocks() {
    }
}
