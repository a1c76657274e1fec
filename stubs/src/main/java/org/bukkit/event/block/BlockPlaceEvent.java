// Stand-in for Bukkit's BlockPlaceEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends Event {
    private final Block placed;
    private final ItemStack itemInHand;

    public BlockPlaceEvent(Block placed, ItemStack itemInHand, Player player) {
        super(player);
        this.placed = placed;
        this.itemInHand = itemInHand;
    }

    public Block getBlockPlaced() { return placed; }

    public ItemStack getItemInHand() { return itemInHand; }
}
