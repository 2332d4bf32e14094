// Stand-in for Simple Voice Chat's Bukkit service: a registered plugin is initialised with the voice server's
// API and registers its events.
package standin;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.plugins.PluginManager;

public record VoicechatBukkitService(VoiceHost voice) implements BukkitVoicechatService {
    @Override
    public void registerPlugin(VoicechatPlugin plugin) {
        PluginManager.instance().register(plugin, voice);
    }
}
