// Stand-in for LuckPerms itself, on the served API's interfaces: it answers only what the mod asks (a loaded
// user's permission check), from the nodes set by "perm" lines; a node never set is undefined. Users are
// loaded while their player is online.
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.util.Tristate;

public final class LuckPermsHost {
    private final Map<UUID, Map<String, Boolean>> nodes = new ConcurrentHashMap<>();
    private final Function<UUID, Boolean> online;

    public LuckPermsHost(Function<UUID, Boolean> online) throws ReflectiveOperationException {
        this.online = online;
        // LuckPerms registers itself with the provider through its package-private register method.
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, proxy(LuckPerms.class, Map.of("getUserManager", args -> proxy(UserManager.class,
                Map.of("getUser", userArgs -> user((UUID) userArgs[0]))))));
    }

    public void setPermission(UUID id, String node, boolean value) {
        nodes.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>()).put(node, value);
    }

    private User user(UUID id) {
        if (!online.apply(id)) {
            return null;
        }
        // Only a node set by a "perm" line for this exact user counts, unlike LuckPerms, which
        // also resolves inherited groups, wildcards and contexts.
        CachedPermissionData permissions = proxy(CachedPermissionData.class, Map.of("checkPermission",
                args -> Tristate.of(nodes.getOrDefault(id, Map.of()).get((String) args[0]))));
        CachedDataManager data = proxy(CachedDataManager.class, Map.of("getPermissionData", args -> permissions));
        return proxy(User.class, Map.of("getCachedData", args -> data, "getUniqueId", args -> id));
    }

    private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return type.cast(Proxy.newProxyInstance(LuckPermsHost.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Function<Object[], Object> answer = answers.get(method.getName());
            if (answer == null) {
                throw new UnsupportedOperationException("The LuckPerms stand-in does not answer " + type.getSimpleName() + "." + method.getName());
            }
            return answer.apply(args);
        }));
    }
}
