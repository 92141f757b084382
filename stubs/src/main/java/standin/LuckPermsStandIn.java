// Stand-in for the LuckPerms plugin (its API, net.luckperms:api, is the real one): an
// implementation of the LuckPerms interface that answers only what the mod asks (a user's
// inherited groups and a permission check) from group and permission data set per player. It
// registers itself with LuckPermsProvider as the plugin does when it loads.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.util.Tristate;

/**
 * Answers getUser, checkPermission, getInheritedGroups and a few lookups through reflective
 * proxies, while any other LuckPerms method throws UnsupportedOperationException where the plugin
 * would answer it.
 */
public final class LuckPermsStandIn {
    private final Map<UUID, Set<String>> groups = new HashMap<>();
    private final Map<UUID, Map<String, Boolean>> permissions = new HashMap<>();

    public void addGroup(UUID player, String group) {
        groups.computeIfAbsent(player, key -> new LinkedHashSet<>()).add(group);
    }

    public void setPermission(UUID player, String node, boolean value) {
        permissions.computeIfAbsent(player, key -> new HashMap<>()).put(node, value);
    }

    /** Registers a new, empty stand-in as the running LuckPerms and returns it. */
    public static LuckPermsStandIn register() {
        LuckPermsStandIn standIn = new LuckPermsStandIn();
        // getUser answers for every UUID here, while LuckPerms gives null for a user that is not
        // loaded.
        UserManager users = proxy(UserManager.class, "getUser", args -> standIn.user((UUID) args[0]));
        callProvider("register", proxy(LuckPerms.class, "getUserManager", args -> users));
        return standIn;
    }

    public static void unregister() {
        callProvider("unregister");
    }

    private User user(UUID uuid) {
        CachedPermissionData permissionData = proxy(CachedPermissionData.class, "checkPermission", args -> {
            // Only the player's own nodes count here, while LuckPerms also resolves permissions
            // inherited from groups.
            Boolean value = permissions.getOrDefault(uuid, Map.of()).get((String) args[0]);
            return value == null ? Tristate.UNDEFINED : Tristate.of(value);
        });
        CachedDataManager cachedData = proxy(CachedDataManager.class, "getPermissionData", args -> permissionData);
        // getQueryOptions gives null here, while LuckPerms returns the user's query options.
        return proxy(User.class, Map.of(
                "getQueryOptions", args -> null,
                "getCachedData", args -> cachedData,
                "getInheritedGroups", args -> {
                    List<Group> inherited = new ArrayList<>();
                    for (String name : groups.getOrDefault(uuid, Set.of())) {
                        inherited.add(proxy(Group.class, "getName", none -> name));
                    }
                    return inherited;
                }));
    }

    private interface Answer {
        Object answer(Object[] args);
    }

    private static <T> T proxy(Class<T> type, String method, Answer answer) {
        return proxy(type, Map.of(method, answer));
    }

    /** An object of the given interface that answers the named methods and refuses every other call. */
    private static <T> T proxy(Class<T> type, Map<String, Answer> answers) {
        InvocationHandler handler = (self, method, args) -> {
            Answer answer = answers.get(method.getName());
            if (answer != null) {
                return answer.answer(args);
            }
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> self == args[0];
                    case "hashCode" -> System.identityHashCode(self);
                    default -> "LuckPerms stand-in " + type.getSimpleName();
                };
            }
            throw new UnsupportedOperationException("The LuckPerms stand-in does not answer " + method.getName());
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    private static void callProvider(String name, Object... args) {
        try {
            Method method = args.length == 0 ? LuckPermsProvider.class.getDeclaredMethod(name)
                    : LuckPermsProvider.class.getDeclaredMethod(name, LuckPerms.class);
            method.setAccessible(true);
            method.invoke(null, args);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot " + name + " the LuckPerms stand-in", exception);
        }
    }
}
