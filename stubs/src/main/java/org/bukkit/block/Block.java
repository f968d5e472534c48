// Stand-in for org.bukkit.block.Block: one spot of a world, read from and written to the world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public Material getType() { return world.type(x, y, z); }

    public void setType(Material type) { world.set(x, y, z, type); }

    public Block getRelative(BlockFace face) { return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ()); }

    public boolean isPassable() { return !getType().isSolid(); }

    public Location getLocation() { return new Location(world, x, y, z); }

    /**
     * Gives the type's default data, not this block's own current state as Bukkit's Block does.
     */
    public BlockData getBlockData() { return getType().createBlockData(); }
}
