// Stand-in for Minecraft's numeric tags (byte and int); the suffix is SNBT's ("b" for a byte).
package net.minecraft.nbt;

public record NumericTag(int value, String suffix) implements Tag {
    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String toString() {
        return value + suffix;
    }
}
