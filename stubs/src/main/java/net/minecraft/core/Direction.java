// Stand-in for Minecraft's Direction; only its Axis.
package net.minecraft.core;

/**
 * Minecraft's Direction is an enum of six values, but this stub holds none.
 */
public final class Direction {
    private Direction() {
    }

    public enum Axis {
        X, Y, Z
    }
}
