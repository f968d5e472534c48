// Stand-in for org.bukkit.ChunkSnapshot: a copy of a chunk's blocks at the time it was taken.
package org.bukkit;

import java.util.Map;

public class ChunkSnapshot {
    private final World world;
    private final Map<Long, Material> blocks;

    ChunkSnapshot(World world, Map<Long, Material> blocks) { this.world = world; this.blocks = blocks; }

    public Material getBlockType(int x, int y, int z) {
        return blocks.getOrDefault(Chunk.key(x, y, z), world.generated(y));
    }

    public int getHighestBlockYAt(int x, int z) { return world.highest(blocks, x, z); }
}
