// Stand-in for Bukkit's InventoryView: an inventory open over the player's own; its title is the top's.
package org.bukkit.inventory;

public class InventoryView {
    private final Inventory top;

    public InventoryView(Inventory top) {
        this.top = top;
    }

    public Inventory getTopInventory() { return top; }

    public String getTitle() { return top.getTitle(); }
}
