// Stand-in for Simple Voice Chat's Bukkit service: Bukkit plugins register their voice chat plugins here.
package de.maxhenkel.voicechat.api;

public interface BukkitVoicechatService {
    void registerPlugin(VoicechatPlugin plugin);
}
