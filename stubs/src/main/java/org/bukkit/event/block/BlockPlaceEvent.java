// Stand-in for org.bukkit.event.block.BlockPlaceEvent: a player is placing a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockPlaceEvent extends BlockEvent {
    private final Player player;

    public BlockPlaceEvent(Block block, Player player) { super(block); this.player = player; }

    public Player getPlayer() { return player; }
}
