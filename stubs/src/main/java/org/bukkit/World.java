// Stand-in for org.bukkit.World: a plain layered world (deepslate below y 0, stone, three layers of
// dirt, grass at SURFACE) plus the blocks set on it, with its chunks and entities, block ray traces
// and box collision against solid blocks.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {
    public static final int SURFACE = 64;
    /** Chunks this many chunks around a player are loaded. */
    private static final int VIEW = 3;
    private final String name;
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private int topSet = SURFACE;

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    /**
     * Fixed here for every world; Bukkit reports each world's own height range.
     */
    public int getMinHeight() { return -64; }

    public int getMaxHeight() { return 320; }

    /**
     * A fixed point just above the grass at the origin; Bukkit returns the world's stored spawn.
     */
    public Location getSpawnLocation() { return new Location(this, 0.5, SURFACE + 1, 0.5); }

    /** The generated layer at a height. */
    Material generated(int y) {
        if (y < getMinHeight() || y > SURFACE) return Material.AIR;
        if (y < 0) return Material.DEEPSLATE;
        if (y < SURFACE - 3) return Material.STONE;
        return y < SURFACE ? Material.DIRT : Material.GRASS_BLOCK;
    }

    /** The chunk at chunk coordinates, without loading it. */
    public Chunk chunk(int cx, int cz) {
        return chunks.computeIfAbsent(((long) cx << 32) ^ (cz & 0xFFFFFFFFL), k -> new Chunk(this, cx, cz));
    }

    public Chunk getChunkAt(int cx, int cz) {
        Chunk c = chunk(cx, cz);
        c.loaded = true;
        return c;
    }

    public boolean isChunkLoaded(int cx, int cz) {
        Chunk c = chunks.get(((long) cx << 32) ^ (cz & 0xFFFFFFFFL));
        return c != null && c.loaded;
    }

    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(c -> c.loaded).toArray(Chunk[]::new);
    }

    public void loadAround(Location l) {
        for (int dx = -VIEW; dx <= VIEW; dx++)
            for (int dz = -VIEW; dz <= VIEW; dz++) getChunkAt((l.getBlockX() >> 4) + dx, (l.getBlockZ() >> 4) + dz);
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Material type(int x, int y, int z) {
        return chunk(x >> 4, z >> 4).blocks.getOrDefault(Chunk.key(x, y, z), generated(y));
    }

    public void set(int x, int y, int z, Material m) {
        chunk(x >> 4, z >> 4).blocks.put(Chunk.key(x, y, z), m);
        if (!m.isAir()) topSet = Math.max(topSet, y);
    }

    /** Height of the highest block that is not air in a column, given the blocks set there. */
    int highest(Map<Long, Material> blocks, int x, int z) {
        for (int y = topSet; y > getMinHeight(); y--)
            if (!blocks.getOrDefault(Chunk.key(x, y, z), generated(y)).isAir()) return y;
        return getMinHeight();
    }

    public int getHighestBlockYAt(int x, int z) {
        return highest(chunk(x >> 4, z >> 4).blocks, x, z);
    }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public int getEntityCount() { return entities.size(); }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }

    public Collection<Player> getNearbyPlayers(Location l, double radius) {
        List<Player> out = new ArrayList<>();
        for (Player p : getPlayers()) if (p.getLocation().distance(l) <= radius) out.add(p);
        return out;
    }

    public <T extends Entity> T add(T e) {
        entities.add(e);
        if (e instanceof Player) loadAround(e.getLocation());
        else getChunkAt(e.getLocation().getBlockX() >> 4, e.getLocation().getBlockZ() >> 4);
        return e;
    }

    public void remove(Entity e) { entities.remove(e); }

    void tickEntities() {
        for (Entity e : entities) e.tick();
    }

    /** The first point inside a solid block along a ray, or null within maxDistance. */
    public Vector traceSolid(Vector from, Vector direction, double maxDistance) {
        Vector d = direction.clone().normalize();
        for (double t = 0; t <= maxDistance; t += 0.005) {
            double x = from.getX() + d.getX() * t, y = from.getY() + d.getY() * t, z = from.getZ() + d.getZ() * t;
            if (type((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)).isSolid()) return new Vector(x, y, z);
        }
        return null;
    }

    /**
     * The fluid mode and ignorePassable are ignored, and the result holds only the block; Bukkit
     * also gives the hit position and face, and skips passable blocks only when asked.
     */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                         FluidCollisionMode fluids, boolean ignorePassable) {
        Vector hit = traceSolid(start.toVector(), direction, maxDistance);
        if (hit == null) return null;
        return new RayTraceResult(getBlockAt((int) Math.floor(hit.getX()), (int) Math.floor(hit.getY()), (int) Math.floor(hit.getZ())));
    }

    /** Whether any solid block overlaps the box. */
    public boolean collides(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        for (int x = (int) Math.floor(minX); x < maxX; x++)
            for (int y = (int) Math.floor(minY); y < maxY; y++)
                for (int z = (int) Math.floor(minZ); z < maxZ; z++)
                    if (type(x, y, z).isSolid()) return true;
        return false;
    }
}
