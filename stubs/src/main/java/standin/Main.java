// Stand-in server's entry point. Like a host program's mod class loader, it loads the server and the mod
// in a class loader of its own over the same class path, in which the API of each program not installed
// by a flag is absent: Bukkit (--bukkit), Simple Voice Chat (--voicechat, --voicechat-bukkit), LuckPerms
// (--luckperms) and GenesisRadioSystems (--genesis-radio-systems; its API package with =without-api).
package standin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Flags flags = new Flags(args);
        List<String> hidden = new ArrayList<>();
        if (!flags.bukkit()) {
            hidden.add("org.bukkit.");
        }
        if (!flags.voicechat() && !flags.voicechatBukkit()) {
            hidden.add("de.maxhenkel.voicechat.");
        }
        if (!flags.luckPerms()) {
            hidden.add("net.luckperms.");
        }
        if (!flags.genesisRadioSystems()) {
            hidden.add("com.dravonix.genesisradiosystems.");
        } else if (flags.genesisRadioSystemsWithoutApi()) {
            hidden.add("com.dravonix.genesisradiosystems.api.");
        }
        ClassLoader loader = new URLClassLoader(classPath(), ClassLoader.getPlatformClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (hidden.stream().anyMatch(name::startsWith)) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        };
        Thread.currentThread().setContextClassLoader(loader);
        loader.loadClass("standin.Server").getMethod("run", String[].class).invoke(null, (Object) args);
    }

    private static URL[] classPath() throws MalformedURLException {
        if (Main.class.getClassLoader() instanceof URLClassLoader urls) {
            return urls.getURLs();
        }
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        return urls.toArray(URL[]::new);
    }
}
