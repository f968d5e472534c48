// Stand-in for org.bukkit.entity.Entity: anything in a world, with an id, a box, an age, and riders.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;

public class Entity {
    private static int nextId = 1;
    private final int id = nextId++;
    protected Location location;
    private int ticksLived;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    /** Every entity's box is a player's: 0.6 wide and 1.8 tall. */
    private static final double WIDTH = 0.6, HEIGHT = 1.8;

    public Entity(Location at) { location = at.clone(); }

    public Location getLocation() { return location.clone(); }

    public World getWorld() { return location.getWorld(); }

    public Chunk getChunk() { return getWorld().chunk(location.getBlockX() >> 4, location.getBlockZ() >> 4); }

    public int getEntityId() { return id; }

    public int getTicksLived() { return ticksLived; }

    public BoundingBox getBoundingBox() {
        double x = location.getX(), y = location.getY(), z = location.getZ(), r = WIDTH / 2;
        return new BoundingBox(x - r, y, z - r, x + r, y + HEIGHT, z + r);
    }

    /** On a solid block just below. */
    public boolean isOnGround() { return getLocation().add(0, -0.05, 0).getBlock().getType().isSolid(); }

    public void remove() {
        eject();
        getWorld().remove(this);
    }

    public Entity getVehicle() { return vehicle; }

    public boolean isInsideVehicle() { return vehicle != null; }

    public boolean addPassenger(Entity e) {
        e.vehicle = this;
        passengers.add(e);
        e.location = location.clone();
        return true;
    }

    public boolean eject() {
        for (Entity e : passengers) e.vehicle = null;
        boolean any = !passengers.isEmpty();
        passengers.clear();
        return any;
    }

    /** Moves the entity, and its riders with it. */
    public boolean teleport(Location to) {
        location = to.clone();
        for (Entity e : passengers)
            e.location = new Location(to.getWorld(), to.getX(), to.getY(), to.getZ(), e.location.getYaw(), e.location.getPitch());
        return true;
    }

    /**
     * Age grows only when the host calls this; the server ages entities every tick on its own.
     */
    public void tick() { ticksLived++; }
}
