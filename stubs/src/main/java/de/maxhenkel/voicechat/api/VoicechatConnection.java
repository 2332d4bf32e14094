// Stand-in for Simple Voice Chat's VoicechatConnection: a player's voice client.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    ServerPlayer getPlayer();

    boolean isInstalled();

    boolean isConnected();

    boolean isDisabled();
}
