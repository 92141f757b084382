/*
 * Looks for a standing spot near a level's shared spawn point. find walks square rings outward
 * from the spawn, nearest first, and asks findInColumn about each column. findInColumn scans
 * upward, then downward, and tests each height with canStandAt. The first match ends the whole
 * search.
 */
package dev.ralsato.dimtoggle;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Finds where a player can stand at a level's spawn: free feet and head above a solid block.
 */
public final class SafeSpawn {
    /** How far from the spawn point, in blocks along X and Z, a spot is looked for. */
    private static final int RADIUS = 8;

    private SafeSpawn() {
    }

    /**
     * Searches the columns around the spawn point, nearest ring first; in each column upward from
     * the spawn height, then downward. Returns null when no spot is found.
     */
    public static BlockPos find(ServerLevel level) {
        BlockPos spawn = level.getSharedSpawnPos();
        for (int ring = 0; ring <= RADIUS; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Only cells on the ring's border are tested, since the inner cells were
                    // covered by smaller rings; for ring 2 that is 16 of the 25 cells, with 9
                    // already done by rings 0 and 1.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == ring) {
                        BlockPos found = findInColumn(level, spawn.getX() + dx, spawn.getY(), spawn.getZ() + dz);
                        if (found != null) {
                            return found;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static BlockPos findInColumn(ServerLevel level, int x, int spawnY, int z) {
        // Starting at least one above the minimum height keeps feet.below() inside the level.
        int start = Math.max(spawnY, level.getMinY() + 1);
        for (int y = start; y < level.getMaxY(); y++) {
            if (canStandAt(level, new BlockPos(x, y, z))) {
                return new BlockPos(x, y, z);
            }
        }
        // The downward pass stops above the minimum height for the same reason, so the block under
        // the feet is never below the level.
        for (int y = start - 1; y > level.getMinY(); y--) {
            if (canStandAt(level, new BlockPos(x, y, z))) {
                return new BlockPos(x, y, z);
            }
        }
        return null;
    }

    /**
     * A spot needs air at the feet and at the head, and a block below that blocks motion.
     */
    private static boolean canStandAt(ServerLevel level, BlockPos feet) {
        return level.getBlockState(feet).isAir()
                && level.getBlockState(feet.above()).isAir()
                && level.getBlockState(feet.below()).blocksMotion();
    }
}
