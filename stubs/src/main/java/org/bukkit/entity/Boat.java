// Stand-in for org.bukkit.entity.Boat: a boat that players ride.
package org.bukkit.entity;

import org.bukkit.Location;

public class Boat extends Entity {
    public Boat(Location at) { super(at); }
}
