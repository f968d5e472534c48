// Stand-in for org.bukkit.inventory.PlayerInventory: the hotbar and main slots, and the off-hand.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];
    private ItemStack offHand = new ItemStack(Material.AIR);

    /**
     * Above 35 throws; Bukkit keeps armor and off-hand there.
     */
    public ItemStack getItem(int slot) { return slots[slot]; }

    public void setItem(int slot, ItemStack item) { slots[slot] = item; }

    public ItemStack getItemInOffHand() { return offHand; }

    public void setItemInOffHand(ItemStack item) { offHand = item == null ? new ItemStack(Material.AIR) : item; }
}
