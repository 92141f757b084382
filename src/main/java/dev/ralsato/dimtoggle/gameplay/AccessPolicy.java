/*
 * Makes access decisions from lock state, the configured allow lists, passes and a permission
 * answer. Callers gather the player's UUID, name, groups, permission, operator and spectator
 * status and pass them in, so these methods read no game state. mayEnter, checkCapacity and
 * checkMinLevel are independent checks that a caller combines.
 */
package dev.ralsato.dimtoggle.gameplay;

import dev.ralsato.dimtoggle.config.ModConfig;

import java.util.List;

/**
 * The rules that decide who may enter a dimension.
 */
public final class AccessPolicy {
    /** The answer of a permission plugin for a player's bypass node. */
    public enum Permission {
        ALLOW, DENY, UNDEFINED
    }

    private AccessPolicy() {
    }

    /**
     * The permission node that lets a player past the lock of a dimension, such as
     * {@code dimtoggle.bypass.minecraft.the_end}.
     */
    public static String permissionNode(String dimension) {
        // For example, "nether" is normalized to "minecraft:nether" and gives
        // "dimtoggle.bypass.minecraft.nether".
        return "dimtoggle.bypass." + DimensionLocks.normalize(dimension).replace(':', '.');
    }

    /**
     * Whether lock rules let the player in. Null locks (state not loaded) count as locked.
     */
    public static boolean mayEnter(ModConfig config, DimensionLocks locks, String dimension, long now,
            String uuid, String name, List<String> groups, Permission permission,
            boolean isOperator, boolean isSpectator) {
        String dim = DimensionLocks.normalize(dimension);
        // An unlocked dimension admits everyone, and no other rule is looked at.
        if (locks != null && !locks.isLocked(dim, now)) {
            return true;
        }
        // An explicit permission outranks every other rule, both ways.
        if (permission == Permission.ALLOW) {
            return true;
        }
        if (permission == Permission.DENY) {
            return false;
        }
        // Operators and spectators are let in ahead of the lists only when the config allows them.
        if (isOperator && config.allowOps) {
            return true;
        }
        if (isSpectator && config.allowSpectators) {
            return true;
        }
        List<String> users = config.allowedUsers.get(dim);
        if (users != null) {
            for (String user : users) {
                // An allow-list entry may hold either the player's name or the UUID.
                if (user.equalsIgnoreCase(name) || user.equalsIgnoreCase(uuid)) {
                    return true;
                }
            }
        }
        List<String> allowedGroups = config.allowedGroups.get(dim);
        // groups may be null, and then group rules never match.
        if (allowedGroups != null && groups != null) {
            for (String allowed : allowedGroups) {
                for (String group : groups) {
                    if (allowed.equalsIgnoreCase(group)) {
                        return true;
                    }
                }
            }
        }
        // A timed pass is the last way in.
        return config.hasPass(dim, uuid, name, now);
    }

    /**
     * Whether one more player fits; a limit of 0 or less means no limit.
     */
    public static boolean checkCapacity(ModConfig config, String dimension, int playersInside, boolean isOperator) {
        Integer limit = config.getLimit(dimension);
        // Operators skip the limit only when allowOps is set. With a limit of 3, a player is
        // refused when 3 are already inside.
        if (limit == null || limit <= 0 || (isOperator && config.allowOps)) {
            return true;
        }
        return playersInside < limit;
    }

    public static boolean checkMinLevel(ModConfig config, String dimension, int level, boolean isOperator) {
        // With no minimum configured, getMinLevel gives 0.
        return (isOperator && config.allowOps) || level >= config.getMinLevel(dimension);
    }
}
