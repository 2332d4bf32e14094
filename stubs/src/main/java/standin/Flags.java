// Stand-in server's flags: which programs besides Forge are installed.
package standin;

import java.util.List;

public record Flags(List<String> args) {
    public Flags(String[] args) {
        this(List.of(args));
    }

    public boolean voicechat() {
        return args.contains("--voicechat");
    }

    public boolean voicechatBukkit() {
        return args.contains("--voicechat-bukkit");
    }

    public boolean luckPerms() {
        return args.contains("--luckperms");
    }

    public boolean genesisRadioSystems() {
        return args.stream().anyMatch(arg -> arg.startsWith("--genesis-radio-systems"));
    }

    /** GenesisRadioSystems also registers its API in the services manager. */
    public boolean genesisRadioApi() {
        return args.contains("--genesis-radio-systems=api");
    }

    /** GenesisRadioSystems in a version without its API package. */
    public boolean genesisRadioSystemsWithoutApi() {
        return args.contains("--genesis-radio-systems=without-api");
    }

    public boolean bukkit() {
        return args.contains("--bukkit") || voicechatBukkit() || genesisRadioSystems();
    }
}
