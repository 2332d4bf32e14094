// Installs the GenesisRadioSystems stand-in plugin on the Bukkit server and runs its "grs" console lines.
package standin;

import com.dravonix.genesisradiosystems.GenesisRadioSystems;
import com.dravonix.genesisradiosystems.api.GenesisRadioApi;
import com.dravonix.genesisradiosystems.radio.RadioType;
import com.dravonix.genesisradiosystems.radio.WalkieData;

import net.minecraft.server.level.ServerPlayer;

final class GrsHost {
    private final BukkitHost bukkit;
    private final GenesisRadioSystems plugin;

    /** With api, its GenesisRadioApi is also registered in the services manager; withoutApi is a version that has none. */
    GrsHost(BukkitHost bukkit, boolean api, boolean withoutApi) {
        this.bukkit = bukkit;
        plugin = new GenesisRadioSystems(!withoutApi);
        bukkit.getPluginManager().addPlugin(plugin);
        if (api) {
            bukkit.getServicesManager().register(GenesisRadioApi.class, (GenesisRadioApi) plugin.getRadioApi());
        }
    }

    /** The player becomes an active user of "group:channel". */
    void join(ServerPlayer player, String channel) {
        plugin.radioService().join(player.m_20148_(), channel);
    }

    /** The player gets a powered walkie of the type on the channel. */
    void walkie(ServerPlayer player, String type, String channel) {
        bukkit.player(player).getInventory().addItem(plugin.walkieManager().create(new WalkieData(RadioType.from(type), channel, true)));
    }
}
