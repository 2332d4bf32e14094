// Stand-in for Minecraft's NBT tag; toString gives the SNBT text.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
