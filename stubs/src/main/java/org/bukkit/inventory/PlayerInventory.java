// Stand-in for Bukkit's PlayerInventory: 36 storage slots, the main hand being the selected one.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    private int heldSlot;

    public PlayerInventory() {
        // Only the 36 storage slots; Bukkit adds armour and off-hand slots.
        super(InventoryType.PLAYER, 36, "Inventory");
    }

    public ItemStack[] getStorageContents() { return getContents(); }

    public ItemStack getItemInMainHand() {
        ItemStack held = getItem(heldSlot);
        return held != null ? held : new ItemStack(Material.AIR);
    }

    public int getHeldItemSlot() { return heldSlot; }

    public void setHeldItemSlot(int slot) { heldSlot = slot; }
}
