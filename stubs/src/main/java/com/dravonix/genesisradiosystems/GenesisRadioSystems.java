// Stand-in for the GenesisRadioSystems Bukkit plugin: its radio service, walkie manager and API, answering
// from its own state. A player's channel is the active channel they joined, else that of a powered walkie.
package com.dravonix.genesisradiosystems;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import com.dravonix.genesisradiosystems.api.GenesisRadioApi;
import com.dravonix.genesisradiosystems.radio.RadioService;
import com.dravonix.genesisradiosystems.radio.RadioType;
import com.dravonix.genesisradiosystems.radio.WalkieData;
import com.dravonix.genesisradiosystems.radio.WalkieManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public class GenesisRadioSystems implements Plugin {
    private final RadioService radioService = new RadioService();
    private final WalkieManager walkieManager = new WalkieManager();
    // An Object, so that a version without the API package still loads: then it is null.
    private final Object api;

    public GenesisRadioSystems(boolean api) {
        this.api = api ? new Api() : null;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        // Built here with a fixed name and version; a Bukkit plugin's description is read from its
        // plugin.yml.
        return new PluginDescriptionFile("GenesisRadioSystems", "1.0.0");
    }

    /**
     * Always true in this stub, whereas a Bukkit plugin reports whether it is currently enabled.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    public Object getRadioApi() {
        return api;
    }

    public RadioService radioService() {
        return radioService;
    }

    public WalkieManager walkieManager() {
        return walkieManager;
    }

    public class Api implements GenesisRadioApi {
        private Optional<String[]> channel(UUID playerId) {
            for (Map.Entry<String, Set<UUID>> entry : radioService.activeUsers().entrySet()) {
                if (entry.getValue().contains(playerId)) {
                    return Optional.of(entry.getKey().split(":", 2));
                }
            }
            Player player = Bukkit.getPlayer(playerId);
            return player == null ? Optional.empty() : walkieManager.walkies(player).filter(WalkieData::powered).findFirst()
                    .map(walkie -> new String[]{walkie.type().id(), walkie.channel()});
        }

        @Override
        public Optional<String> getGroup(UUID playerId) {
            return channel(playerId).map(parts -> parts[0]);
        }

        @Override
        public Optional<String> getChannel(UUID playerId) {
            return channel(playerId).filter(parts -> parts.length > 1).map(parts -> parts[1]);
        }

        @Override
        public boolean hasRadio(UUID playerId) {
            Player player = Bukkit.getPlayer(playerId);
            return player != null && walkieManager.walkies(player).findAny().isPresent();
        }

        @Override
        public boolean canTransmit(UUID playerId) {
            Player player = Bukkit.getPlayer(playerId);
            return player != null && walkieManager.walkies(player).anyMatch(WalkieData::powered);
        }

        @Override
        public boolean giveRadio(UUID playerId, String group) {
            Player player = Bukkit.getPlayer(playerId);
            if (player == null) {
                return false;
            }
            player.getInventory().addItem(walkieManager.create(RadioType.from(group == null || group.isBlank() ? "police" : group)));
            return true;
        }
    }
}
