// Stand-in for org.bukkit.event.player.PlayerBedEnterEvent: a player tried to lie in a bed.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerBedEnterEvent extends PlayerEvent {
    public enum BedEnterResult { OK, NOT_POSSIBLE_NOW }

    private final BedEnterResult result;

    public PlayerBedEnterEvent(Player player, BedEnterResult result) { super(player); this.result = result; }

    public BedEnterResult getBedEnterResult() { return result; }
}
