// Stand-in for Minecraft's Items: the items the mod and the stand-ins name.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

public final class Items {
    /** air. */
    public static final Item f_41852_ = register("air", "Air");
    /** paper. */
    public static final Item f_42516_ = register("paper", "Paper");
    /** carrot_on_a_stick. */
    public static final Item f_42684_ = register("carrot_on_a_stick", "Carrot on a Stick");
    /** recovery_compass. */
    public static final Item f_220211_ = register("recovery_compass", "Recovery Compass");
    public static final Item COMPASS = register("compass", "Compass");

    private Items() {
    }

    private static Item register(String id, String name) {
        return BuiltInRegistries.f_257033_.register("minecraft:" + id, new Item(name));
    }

    public static void bootstrap() {
    }
}
