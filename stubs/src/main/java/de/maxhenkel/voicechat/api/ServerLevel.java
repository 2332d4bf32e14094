// Stand-in for Simple Voice Chat's ServerLevel: wraps the platform's level.
package de.maxhenkel.voicechat.api;

public interface ServerLevel {
    Object getServerLevel();
}
