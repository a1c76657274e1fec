// Stand-in for Bukkit's InventoryView: an open inventory over the player's own; its title is the top's.
package org.bukkit.inventory;

public class InventoryView {
    private final Inventory top;
    private final PlayerInventory bottom;

    public InventoryView(Inventory top, PlayerInventory bottom) {
        this.top = top;
        this.bottom = bottom;
    }

    public Inventory getTopInventory() { return top; }

    public PlayerInventory getBottomInventory() { return bottom; }

    public String getTitle() { return top.getTitle(); }
}
