// Stand-in for Bukkit's Inventory: numbered slots, a type and a title.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    /**
     * Every material stacks to 64 here, where Bukkit uses each item's own limit, such as 1 for
     * tools or 16 for ender pearls.
     */
    public static final int MAX_STACK = 64;
    private final ItemStack[] items;
    private final InventoryType type;
    private final String title;

    public Inventory(InventoryType type, int size, String title) {
        this.items = new ItemStack[size];
        this.type = type;
        this.title = title;
    }

    public InventoryType getType() { return type; }

    public String getTitle() { return title; }

    public int getSize() { return items.length; }

    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    public ItemStack[] getContents() { return items.clone(); }

    public int firstEmpty() {
        for (int i = 0; i < getSize(); i++) if (getItem(i) == null) return i;
        return -1;
    }

    /** Counts the items similar to the one given. */
    public boolean containsAtLeast(ItemStack item, int amount) {
        for (int i = 0; i < getSize(); i++) if (getItem(i) != null && getItem(i).isSimilar(item)) amount -= getItem(i).getAmount();
        return amount <= 0;
    }

    /** Fills similar stacks first, then empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... toAdd) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < toAdd.length; i++) {
            int left = toAdd[i].getAmount();
            for (int s = 0; s < getSize() && left > 0; s++) {
                ItemStack stack = getItem(s);
                if (stack != null && stack.isSimilar(toAdd[i]) && stack.getAmount() < MAX_STACK) {
                    int moved = Math.min(left, MAX_STACK - stack.getAmount());
                    stack.setAmount(stack.getAmount() + moved);
                    left -= moved;
                }
            }
            for (int s = firstEmpty(); s >= 0 && left > 0; s = firstEmpty()) {
                ItemStack stack = toAdd[i].clone();
                stack.setAmount(Math.min(left, MAX_STACK));
                setItem(s, stack);
                left -= stack.getAmount();
            }
            if (left > 0) {
                ItemStack rest = toAdd[i].clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
