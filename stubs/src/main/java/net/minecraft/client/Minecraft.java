// Stand-in for Minecraft's client: its font.
package net.minecraft.client;

import net.minecraft.client.gui.Font;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    /** font. */
    public final Font f_91062_ = new Font();

    /** getInstance. */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }
}
