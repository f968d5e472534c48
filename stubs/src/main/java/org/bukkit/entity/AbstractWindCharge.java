// Stand-in for org.bukkit.entity.AbstractWindCharge: a wind charge in flight.
package org.bukkit.entity;

import org.bukkit.Location;

public class AbstractWindCharge extends Entity {
    public AbstractWindCharge(Location at) { super(at); }
}
