// Stand-in for org.bukkit.event.inventory.InventoryType: kinds of open inventory windows.
package org.bukkit.event.inventory;

public enum InventoryType { CHEST, CRAFTING, PLAYER, CREATIVE }
