// The programs a flag installs beside Forge, and the console lines that reach them. Each host class links
// against its program's API, so it is loaded only when its flag installs that program.
package standin;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

final class Hosts {
    private final Flags flags;
    private final MinecraftServer server;
    private Server owner;
    private VoiceHost voice;
    private BukkitHost bukkit;
    private LuckPermsHost luckPerms;
    private GrsHost genesisRadioSystems;

    Hosts(Flags flags, MinecraftServer server) {
        this.flags = flags;
        this.server = server;
    }

    /** Forge mods and LuckPerms load before the mod is constructed. */
    void beforeMods(Server owner) throws ReflectiveOperationException {
        this.owner = owner;
        if (flags.voicechat()) {
            ModList.get().add("voicechat");
        }
        if (flags.luckPerms()) {
            ModList.get().add("luckperms");
            luckPerms = new LuckPermsHost(id -> server.m_6846_().m_11259_(id) != null);
        }
    }

    /** The Bukkit server and its plugins start with the server, after the mod is constructed. */
    void serverStarting() {
        if (!flags.bukkit()) {
            return;
        }
        bukkit = new BukkitHost(server);
        if (flags.voicechatBukkit()) {
            voice = VoiceHost.bukkit(bukkit);
        }
        if (flags.genesisRadioSystems()) {
            genesisRadioSystems = new GrsHost(bukkit, flags.genesisRadioApi(), flags.genesisRadioSystemsWithoutApi());
        }
        Console.out("* Bukkit server started with plugins: " + bukkit.pluginNames());
    }

    /** The voice server starts last: Forge voice chat plugins are the mod's @ForgeVoicechatPlugin classes. */
    void voiceStart(List<Class<?>> modClasses) throws ReflectiveOperationException {
        if (flags.voicechat()) {
            voice = VoiceHost.forge(modClasses);
        }
        if (voice != null) {
            voice.start();
        }
    }

    /** Console lines of the installed programs; false when the line is none of theirs. */
    boolean console(String[] words) {
        switch (words[0]) {
            case "voicechat" -> {
                if (voice == null) {
                    Console.out("* voice chat is not installed");
                } else if (words[1].equals("stop")) {
                    voice.stop();
                } else {
                    voice.start();
                }
            }
            case "perm" -> {
                ServerPlayer player = owner.player(words[1]);
                boolean value = Boolean.parseBoolean(words[3]);
                if (bukkit == null && luckPerms == null) {
                    Console.out("* no permission system is installed");
                }
                if (bukkit != null) {
                    bukkit.setPermission(player.m_20148_(), words[2], value);
                }
                if (luckPerms != null) {
                    luckPerms.setPermission(player.m_20148_(), words[2], value);
                }
            }
            case "grs" -> {
                if (genesisRadioSystems == null) {
                    Console.out("* GenesisRadioSystems is not installed");
                    return true;
                }
                ServerPlayer player = owner.player(words[1]);
                if (words[2].equals("channel")) {
                    genesisRadioSystems.join(player, words[3]);
                } else {
                    genesisRadioSystems.walkie(player, words[3], words[4]);
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    List<String> complete(ServerPlayer player, String partial) {
        String line = partial.startsWith("/") ? partial.substring(1) : partial;
        List<String> fromBukkit = bukkit == null ? null : bukkit.complete(player, line);
        return fromBukkit != null ? fromBukkit : owner.brigadierCompletions(player, line);
    }

    /** On a hybrid server a label in Bukkit's command map goes to Bukkit. */
    boolean bukkitCommand(ServerPlayer player, String command) {
        return bukkit != null && bukkit.dispatch(player, command);
    }

    void join(ServerPlayer player, boolean voiceClient) {
        if (voice != null) {
            voice.join(player, voiceClient);
        }
    }

    void quit(ServerPlayer player) {
        if (voice != null) {
            voice.quit(player);
        }
    }

    void speak(ServerPlayer player) {
        if (voice == null) {
            Console.out("* voice chat is not installed");
        } else {
            voice.speak(player);
        }
    }

    void stop() {
        if (voice != null) {
            voice.stop();
        }
    }
}
