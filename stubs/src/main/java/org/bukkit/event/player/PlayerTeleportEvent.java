// Stand-in for org.bukkit.event.player.PlayerTeleportEvent: a player is about to be teleported.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerEvent {
    public PlayerTeleportEvent(Player player) { super(player); }
}
