/*
 * Asks LuckPerms, when it is installed, for a player's groups and for the value of a permission
 * node. installed() checks once for the provider class without initializing it and caches the
 * answer. Only after that check do the public methods call the nested Api class, and any failure
 * there falls back to an empty list or UNDEFINED.
 */
package dev.ralsato.dimtoggle.util;

import dev.ralsato.dimtoggle.gameplay.AccessPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.util.Tristate;

/**
 * Optional LuckPerms lookups. Without LuckPerms every answer is empty or UNDEFINED, and no
 * LuckPerms class is loaded: they are referenced only from {@link Api}, which is used after the
 * presence check.
 */
public final class LuckPermsAccess {
    /**
     * Kept as a string, so probing for the class needs no link to it.
     */
    private static final String PROVIDER = "net.luckperms.api.LuckPermsProvider";

    /**
     * Null means not probed yet. Threads that race here each probe and store the same answer.
     */
    private static volatile Boolean installed;

    private LuckPermsAccess() {
    }

    /**
     * The names of the groups the user inherits; empty when LuckPerms or the user is not loaded.
     */
    public static List<String> getGroups(UUID uuid) {
        if (uuid == null || !installed()) {
            return List.of();
        }
        try {
            // IllegalStateException is caught as well, since LuckPermsProvider.get throws it while
            // the API is not yet registered.
            return Api.groups(uuid);
        } catch (IllegalStateException | LinkageError exception) {
            // No LuckPerms plugin has registered the API yet.
            return List.of();
        }
    }

    /**
     * The user's value for the node; UNDEFINED when disabled or when LuckPerms or the user is not
     * loaded.
     */
    public static AccessPolicy.Permission check(UUID uuid, String node, boolean enabled) {
        // Without LuckPerms, or with the feature disabled, the answer is UNDEFINED, so
        // AccessPolicy.mayEnter goes on to its other rules.
        if (!enabled || uuid == null || node == null || !installed()) {
            return AccessPolicy.Permission.UNDEFINED;
        }
        try {
            return Api.check(uuid, node);
        } catch (IllegalStateException | LinkageError exception) {
            return AccessPolicy.Permission.UNDEFINED;
        }
    }

    private static boolean installed() {
        Boolean present = installed;
        if (present == null) {
            try {
                // With false as the second argument, the class is found without running its static
                // initializers.
                Class.forName(PROVIDER, false, LuckPermsAccess.class.getClassLoader());
                present = true;
            } catch (ClassNotFoundException | LinkageError exception) {
                present = false;
            }
            installed = present;
        }
        return present;
    }

    /**
     * Only this nested class refers to LuckPerms types. The JVM loads it on its first call, which
     * comes after installed() has returned true.
     */
    private static final class Api {
        static List<String> groups(UUID uuid) {
            // getUser returns only users already loaded by LuckPerms, so for anyone else the list
            // is empty.
            User user = LuckPermsProvider.get().getUserManager().getUser(uuid);
            List<String> names = new ArrayList<>();
            if (user != null) {
                // Uses the user's own query options, so the inherited groups follow the current
                // context.
                for (Group group : user.getInheritedGroups(user.getQueryOptions())) {
                    names.add(group.getName());
                }
            }
            return names;
        }

        static AccessPolicy.Permission check(UUID uuid, String node) {
            User user = LuckPermsProvider.get().getUserManager().getUser(uuid);
            if (user == null) {
                return AccessPolicy.Permission.UNDEFINED;
            }
            // Reads the cached permission data; a node with no value set gives UNDEFINED.
            Tristate value = user.getCachedData().getPermissionData().checkPermission(node);
            if (value == Tristate.TRUE) {
                return AccessPolicy.Permission.ALLOW;
            }
            if (value == Tristate.FALSE) {
                return AccessPolicy.Permission.DENY;
            }
            return AccessPolicy.Permission.UNDEFINED;
        }
    }
}
