// Stand-in for Minecraft's Font: every glyph is 5 pixels wide plus 1 of spacing; a line is 9 high.
package net.minecraft.client.gui;

public class Font {
    /** width. */
    public int m_92895_(String text) {
        // Real glyph widths vary; here every character counts 6.
        return text.length() * 6;
    }
}
