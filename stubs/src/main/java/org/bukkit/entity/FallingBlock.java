// Stand-in for org.bukkit.entity.FallingBlock: a block falling as an entity.
package org.bukkit.entity;

import org.bukkit.Location;

public class FallingBlock extends Entity {
    public FallingBlock(Location at) { super(at); }
}
