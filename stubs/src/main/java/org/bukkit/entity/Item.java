// Stand-in for org.bukkit.entity.Item: an item lying on the ground.
package org.bukkit.entity;

import org.bukkit.Location;

public class Item extends Entity {
    public Item(Location at) { super(at); }
}
