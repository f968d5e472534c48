// Stand-in for org.bukkit.event.player.PlayerVelocityEvent: a velocity is about to be sent to a player.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class PlayerVelocityEvent extends PlayerEvent {
    private final Vector velocity;

    public PlayerVelocityEvent(Player player, Vector velocity) { super(player); this.velocity = velocity; }

    public Vector getVelocity() { return velocity; }
}
