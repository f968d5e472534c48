// Stand-in for org.bukkit.block.BlockState: the tile entity of a block.
package org.bukkit.block;

public class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }
}
