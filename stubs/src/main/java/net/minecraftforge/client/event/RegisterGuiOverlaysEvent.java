// Stand-in for Forge's RegisterGuiOverlaysEvent (mod bus, client only): overlays drawn each frame, in order.
package net.minecraftforge.client.event;

import java.util.Map;

import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    private final Map<String, IGuiOverlay> overlays;
    private final String modId;

    public RegisterGuiOverlaysEvent(Map<String, IGuiOverlay> overlays, String modId) {
        this.overlays = overlays;
        this.modId = modId;
    }

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        // A repeated id replaces the earlier overlay here; Forge rejects it.
        overlays.put(modId + ":" + id, overlay);
    }
}
