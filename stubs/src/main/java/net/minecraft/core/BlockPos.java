// Stand-in for Minecraft's BlockPos.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
    @Override
    public String toString() {
        // Minecraft prints BlockPos{x=.., y=.., z=..}; this prints bare coordinates.
        return x + " " + y + " " + z;
    }
}
