// Stand-in for Minecraft's GuiGraphics: records each draw call as text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {
    public final List<String> calls = new ArrayList<>();

    /** fill. */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        // Only records the call; nothing is drawn.
        calls.add(String.format("fill %d %d %d %d #%08X", x1, y1, x2, y2, color));
    }

    /** drawString; returns the x after the text. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
        calls.add(String.format("drawString \"%s\" %d %d #%06X%s", text, x, y, color, dropShadow ? " shadow" : ""));
        return x + font.m_92895_(text);
    }
}
