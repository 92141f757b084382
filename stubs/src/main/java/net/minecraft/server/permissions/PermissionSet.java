// Stand-in for Minecraft's PermissionSet: what an operator level grants.
package net.minecraft.server.permissions;

public record PermissionSet(int level) {
    public boolean hasPermission(int required) {
        return level >= required;
    }
}
