// Stand-in for Simple Voice Chat's MicrophonePacket: audio from a player's microphone.
package de.maxhenkel.voicechat.api.packets;

public interface MicrophonePacket {
    StaticSoundPacket.Builder<?> staticSoundPacketBuilder();
}
