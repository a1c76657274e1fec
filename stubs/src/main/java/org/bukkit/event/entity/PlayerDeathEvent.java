// Stand-in for Bukkit's PlayerDeathEvent: the drops are the dead player's items.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends Event {
    private final List<ItemStack> drops;

    public PlayerDeathEvent(Player player, List<ItemStack> drops) {
        super(player);
        this.drops = drops;
    }

    public Player getEntity() { return getPlayer(); }

    public List<ItemStack> getDrops() { return drops; }

    /**
     * Always false here; Bukkit returns the keep-inventory flag, which handlers can set.
     */
    public boolean getKeepInventory() { return false; }
}
