// Stand-in for Minecraft's BuiltInRegistries: the item and sound registries, with the entries the mod names.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    /** ITEM. */
    public static final Registry<Item> f_257033_ = new Registry<>();
    /** SOUND_EVENT. */
    public static final Registry<SoundEvent> f_256894_ = new Registry<>();

    static {
        Items.bootstrap();
        // Only these sounds exist here; Minecraft registers every vanilla sound.
        for (String sound : new String[]{"block.note_block.bit", "block.note_block.bass", "block.note_block.pling"}) {
            f_256894_.register("minecraft:" + sound, new SoundEvent(sound));
        }
    }

    private BuiltInRegistries() {
    }
}
