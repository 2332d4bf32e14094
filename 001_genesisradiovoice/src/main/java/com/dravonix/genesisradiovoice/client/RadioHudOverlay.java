/*
 * Draws a framed box with the current radio target near the lower-left corner of the screen, but
 * only while the client state is active.
 */
package com.dravonix.genesisradiovoice.client;

import com.dravonix.genesisradiovoice.api.RadioTransmissionMode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.ForgeGui;

public final class RadioHudOverlay {
    private RadioHudOverlay() {
    }

    public static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        if (!ClientRadioState.active()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        Font font = minecraft.f_91062_;
        // Group mode shows only the group name; channel mode shows both, for example "Radio: a /
        // b".
        String text = ClientRadioState.mode() == RadioTransmissionMode.GROUP
                ? "Radio Grupo: " + ClientRadioState.group()
                : "Radio: " + ClientRadioState.group() + " / " + ClientRadioState.channel();

        int padding = 5;
        int x = 10;
        // The box is placed 10 pixels from the left edge and 56 pixels above the bottom edge.
        int y = screenHeight - 56;
        // The box size comes from the text: a 100-pixel string gives width 110 and height 9 + 10 =
        // 19.
        int width = font.m_92895_(text) + padding * 2;
        int height = 9 + padding * 2;

        // The outer rectangle extends one pixel beyond the inner one on every side, framing it.
        graphics.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, 0xAA06121A);
        graphics.m_280509_(x, y, x + width, y + height, 0xCC0B2732);
        graphics.m_280056_(font, text, x + padding, y + padding, 0x7EE8C4, true);
    }
}
