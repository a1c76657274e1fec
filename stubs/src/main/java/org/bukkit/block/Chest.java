// Stand-in for Bukkit's Chest state: its inventory is the whole double chest, its block inventory its own half.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Chest extends BlockState, InventoryHolder {
    Inventory getBlockInventory();
}
