// Stand-in for Bukkit's InventoryClickEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final InventoryView view;
    private final Inventory clicked;
    private final int slot;
    private final ClickType click;
    private final InventoryAction action;
    private final ItemStack cursor;

    public InventoryClickEvent(Player player, InventoryView view, Inventory clicked, int slot, ClickType click, InventoryAction action, ItemStack cursor) {
        super(player);
        this.view = view;
        this.clicked = clicked;
        this.slot = slot;
        this.click = click;
        this.action = action;
        this.cursor = cursor;
    }

    public Player getWhoClicked() { return getPlayer(); }

    public InventoryView getView() { return view; }

    public Inventory getClickedInventory() { return clicked; }

    /**
     * Reads the clicked inventory directly, so a click outside any inventory, where Bukkit gives
     * null, throws here.
     */
    public ItemStack getCurrentItem() { return clicked.getItem(slot); }

    public ItemStack getCursor() { return cursor; }

    public ClickType getClick() { return click; }

    public InventoryAction getAction() { return action; }
}
