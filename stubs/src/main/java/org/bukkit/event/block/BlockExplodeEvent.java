// Stand-in for org.bukkit.event.block.BlockExplodeEvent: a block, such as a bed in the nether, exploded.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockExplodeEvent extends BlockEvent {
    public BlockExplodeEvent(Block block) { super(block); }
}
