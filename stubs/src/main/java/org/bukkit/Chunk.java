// Stand-in for org.bukkit.Chunk: a 16 x 16 column of the world holding the blocks set in it.
package org.bukkit;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.block.BlockState;
import org.bukkit.block.Hopper;
import org.bukkit.entity.Entity;

public class Chunk {
    private static final Set<Material> TILE = EnumSet.of(Material.CHEST, Material.TRAPPED_CHEST, Material.BARREL,
            Material.ENDER_CHEST, Material.HOPPER, Material.SPAWNER, Material.SHULKER_BOX);
    private final World world;
    private final int x, z;
    boolean loaded;
    final Map<Long, Material> blocks = new HashMap<>();

    Chunk(World world, int x, int z) { this.world = world; this.x = x; this.z = z; }

    static long key(int x, int y, int z) { return ((long) y << 8) | ((x & 15) << 4) | (z & 15); }

    public int getX() { return x; }

    public int getZ() { return z; }

    public World getWorld() { return world; }

    public ChunkSnapshot getChunkSnapshot() { return new ChunkSnapshot(world, new HashMap<>(blocks)); }

    public Entity[] getEntities() {
        return world.getEntities().stream().filter(e -> e.getChunk() == this).toArray(Entity[]::new);
    }

    /** A state for each block that holds a tile entity; hoppers give a Hopper. */
    public BlockState[] getTileEntities(boolean useSnapshot) {
        // useSnapshot is ignored, and only materials in TILE count as tile entities; Paper honours
        // the flag and covers every block entity.
        List<BlockState> out = new ArrayList<>();
        for (var e : blocks.entrySet()) {
            if (!TILE.contains(e.getValue())) continue;
            long k = e.getKey();
            var b = world.getBlockAt((x << 4) + (int) ((k >> 4) & 15), (int) (k >> 8), (z << 4) + (int) (k & 15));
            out.add(e.getValue() == Material.HOPPER ? new Hopper(b) : new BlockState(b));
        }
        return out.toArray(new BlockState[0]);
    }
}
