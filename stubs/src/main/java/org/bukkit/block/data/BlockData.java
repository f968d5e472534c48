// Stand-in for org.bukkit.block.data.BlockData: the state a block is shown in.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
}
