package dev.ralsato.dimtoggle;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Finds where a player can stand at a level's spawn: free feet and head above a solid block.
 */
public final class SafeSpawn {
    private SafeSpawn() {
    }

    /**
     * Searches the spawn column upward from the spawn point, then downward below it, and returns
     * the first spot a player can stand in, or null when the column has none.
     */
    public static BlockPos find(ServerLevel level) {
        BlockPos spawn = level.getSharedSpawnPos();
        int start = Math.max(spawn.getY(), level.getMinY() + 1);
        for (int y = start; y < level.getMaxY(); y++) {
            BlockPos feet = new BlockPos(spawn.getX(), y, spawn.getZ());
            if (canStandAt(level, feet)) {
                return feet;
            }
        }
        for (int y = start - 1; y > level.getMinY(); y--) {
            BlockPos feet = new BlockPos(spawn.getX(), y, spawn.getZ());
            if (canStandAt(level, feet)) {
                return feet;
            }
        }
        return null;
    }

    private static boolean canStandAt(ServerLevel level, BlockPos feet) {
        return level.getBlockState(feet).isAir()
                && level.getBlockState(feet.above()).isAir()
                && level.getBlockState(feet.below()).blocksMotion();
    }
}
