// Stand-in for Simple Voice Chat's StaticSoundPacket: audio played to a receiver without a position.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public interface StaticSoundPacket {
    UUID getChannelId();

    interface Builder<T extends Builder<T>> {
        T channelId(UUID channelId);

        T category(String category);

        StaticSoundPacket build();
    }
}
