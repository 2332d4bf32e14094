// Stand-in for Minecraft's Entity: id, scoreboard tags, age in ticks, position and level.
package net.minecraft.world.entity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class Entity {
    private final UUID uuid;
    private final Set<String> tags = new LinkedHashSet<>();
    /** tickCount. */
    public int f_19797_;
    public double x;
    /**
     * In this stub an entity starts at height 64; Minecraft's Entity starts at 0.
     */
    public double y = 64;
    public double z;
    public ServerLevel level;

    public Entity(UUID uuid, ServerLevel level) {
        this.uuid = uuid;
        this.level = level;
    }

    /** getUUID. */
    public UUID m_20148_() {
        return uuid;
    }

    /** addTag: at most 1024 tags. */
    public boolean m_20049_(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    /** removeTag. */
    public boolean m_20137_(String tag) {
        return tags.remove(tag);
    }

    public Set<String> getTags() {
        return tags;
    }

    /** blockPosition. */
    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
}
