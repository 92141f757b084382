// Stand-in for Minecraft's Permissions: the gamemaster permission, held from operator level 2.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final int COMMANDS_GAMEMASTER = 2;

    private Permissions() {
    }
}
