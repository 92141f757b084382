// Stand-in for Minecraft's Level: a dimension's key and its blocks (stone below y 64, air above,
// placed blocks kept).
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.parse("minecraft:overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.parse("minecraft:the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.parse("minecraft:the_end"));
    public static final ResourceKey<Level> f_46428_ = OVERWORLD;

    private static final int GROUND = 64;

    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> placed = new HashMap<>();

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /**
     * Same for every dimension here; in the game the Nether and the End start at y 0.
     */
    public int getMinY() {
        return -64;
    }

    public int getMaxY() {
        return 319;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = placed.get(pos);
        if (state != null) {
            return state;
        }
        return pos.getY() < GROUND && pos.getY() >= getMinY() ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    /**
     * Always true here, with no block updates; the game's version returns false outside the build
     * height.
     */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        placed.put(pos, state);
        return true;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension();
    }

    public BlockState m_8055_(BlockPos pos) {
        return getBlockState(pos);
    }
}
