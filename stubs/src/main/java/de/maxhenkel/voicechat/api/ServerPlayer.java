// Stand-in for Simple Voice Chat's ServerPlayer: the platform's player (getPlayer), with level and position.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface ServerPlayer {
    UUID getUuid();

    ServerLevel getServerLevel();

    Position getPosition();

    Object getPlayer();
}
