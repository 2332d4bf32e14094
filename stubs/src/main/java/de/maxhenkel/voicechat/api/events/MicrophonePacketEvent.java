// Stand-in for Simple Voice Chat's MicrophonePacketEvent: a player's voice client sent audio; cancelling it
// stops the nearby (proximity) voice.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

public interface MicrophonePacketEvent extends Event {
    VoicechatConnection getSenderConnection();

    MicrophonePacket getPacket();

    VoicechatServerApi getVoicechat();
}
