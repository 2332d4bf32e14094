// Stand-in for Minecraft's KeyMapping (with Forge's constructor): a named binding to a key, down while
// that key is held.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.IKeyConflictContext;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final IKeyConflictContext context;
    private final int keyCode;
    private boolean down;

    /**
     * Name, type and category go unused; Minecraft keys mappings by name.
     */
    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.context = context;
        this.keyCode = keyCode;
        ALL.add(this);
    }

    /** isDown. */
    public boolean m_90857_() {
        return down && context.isActive();
    }

    /** Sets the state of every mapping bound to the key, as the keyboard handler does. */
    public static void set(int keyCode, boolean down) {
        for (KeyMapping mapping : ALL) {
            if (mapping.keyCode == keyCode) {
                mapping.down = down;
            }
        }
    }

}
