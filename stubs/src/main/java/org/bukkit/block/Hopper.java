// Stand-in for org.bukkit.block.Hopper: the tile entity of a hopper block.
package org.bukkit.block;

public class Hopper extends BlockState {
    public Hopper(Block block) { super(block); }
}
