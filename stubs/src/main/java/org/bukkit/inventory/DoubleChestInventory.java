// Stand-in for a double chest's inventory: the slots of its two halves, one after the other.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class DoubleChestInventory extends Inventory {
    private final Inventory first, second;

    public DoubleChestInventory(Inventory first, Inventory second) {
        super(InventoryType.CHEST, 0, first.getTitle());
        this.first = first;
        this.second = second;
    }

    @Override
    public int getSize() { return first.getSize() + second.getSize(); }

    @Override
    public ItemStack getItem(int slot) { return slot < first.getSize() ? first.getItem(slot) : second.getItem(slot - first.getSize()); }

    @Override
    public void setItem(int slot, ItemStack item) {
        if (slot < first.getSize()) first.setItem(slot, item);
        else second.setItem(slot - first.getSize(), item);
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] all = new ItemStack[getSize()];
        for (int i = 0; i < all.length; i++) all[i] = getItem(i);
        return all;
    }
}
