// Stand-in for the GenesisRadioSystems plugin's walkie state: type, channel and power.
package com.dravonix.genesisradiosystems.radio;

public record WalkieData(RadioType type, String channel, boolean powered) {
}
