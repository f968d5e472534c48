// Stand-in for org.bukkit.inventory.InventoryView: the window a player has open.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {
    InventoryType getType();
}
