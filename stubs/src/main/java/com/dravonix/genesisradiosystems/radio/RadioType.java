// Stand-in for the GenesisRadioSystems plugin's radio types; each is a radio group.
package com.dravonix.genesisradiosystems.radio;

import java.util.Locale;

public enum RadioType {
    POLICE,
    EMS,
    FIRE;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The type of an id, ignoring case; an unknown id is refused. */
    public static RadioType from(String id) {
        return valueOf(id.trim().toUpperCase(Locale.ROOT));
    }
}
