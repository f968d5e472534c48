// Stand-in for org.bukkit.event.entity.EntityChangeBlockEvent: an entity, such as a landing falling
// block, changes a block.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public class EntityChangeBlockEvent extends EntityEvent {
    private final Block block;

    public EntityChangeBlockEvent(Entity entity, Block block) { super(entity); this.block = block; }

    public Block getBlock() { return block; }
}
