// Stand-in for Forge's KeyConflictContext. The stand-in client has no screens, so it is always in game.
package net.minecraftforge.client.settings;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL,
    IN_GAME;

    @Override
    public boolean isActive() {
        return true;
    }
}
