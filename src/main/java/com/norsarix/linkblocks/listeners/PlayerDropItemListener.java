/*
 * Cancels any attempt by a player to drop a LinkBlock, so the stack stays with the player, and
 * sends error.cannot_drop; other items are not affected.
 */
package com.norsarix.linkblocks.listeners;

import com.norsarix.linkblocks.Main;
import com.norsarix.linkblocks.manager.BlockManager;
import com.norsarix.linkblocks.manager.MessageManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;

public class PlayerDropItemListener implements Listener {

    private final Main plugin;
    private final BlockManager blockManager;
    private final MessageManager messageManager;

    public PlayerDropItemListener(Main plugin) {
        this.plugin = plugin;
        this.blockManager = plugin.getBlockManager();
        this.messageManager = plugin.getMessageManager();
         if (this.blockManager == null || this.messageManager == null) {
            throw new IllegalStateException("Managers no inicializados para PlayerDropItemListener");
        }
    }

    /**
     * With ignoreCancelled, a drop already cancelled by an earlier listener is skipped, so no
     * message is sent for it.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        ItemStack droppedItem = event.getItemDrop().getItemStack();
        Player player = event.getPlayer();

        if (blockManager.isLinkBlock(droppedItem)) {
            // Cancelling a drop event returns the stack to the player's inventory instead of
            // spawning it in the world.
            event.setCancelled(true);
            messageManager.sendMessage(player, "error.cannot_drop");
        }
    }
}
