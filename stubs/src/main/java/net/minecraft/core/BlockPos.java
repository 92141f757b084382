// Stand-in for Minecraft's BlockPos: a block's whole-number position.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public int m_123341_() {
        return x;
    }

    public int m_123342_() {
        return y;
    }

    public int m_123343_() {
        return z;
    }

    public BlockPos below() {
        return new BlockPos(x, y - 1, z);
    }

    public BlockPos above() {
        return new BlockPos(x, y + 1, z);
    }

    public BlockPos m_7495_() {
        return below();
    }
}
