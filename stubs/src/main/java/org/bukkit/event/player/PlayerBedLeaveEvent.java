// Stand-in for org.bukkit.event.player.PlayerBedLeaveEvent: a player left a bed.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerBedLeaveEvent extends PlayerEvent {
    public PlayerBedLeaveEvent(Player player) { super(player); }
}
