/*
 * When a player dies without keepInventory, every LinkBlock in the drop list is taken out of the
 * drops and stored in the lost-blocks manager under that player's UUID, so it is not dropped on
 * the ground. The player is then told how many were moved.
 */
package com.norsarix.linkblocks.listeners;

import com.norsarix.linkblocks.Main;
import com.norsarix.linkblocks.manager.BlockManager;
import com.norsarix.linkblocks.manager.LostBlocksManager;
import com.norsarix.linkblocks.manager.MessageManager;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathListener implements Listener {

    private final Main plugin;
    private final BlockManager blockManager;
    private final LostBlocksManager lostBlocksManager;
    private final MessageManager messageManager;

    public PlayerDeathListener(Main plugin) {
        this.plugin = plugin;
        this.blockManager = plugin.getBlockManager();
        this.lostBlocksManager = plugin.getLostBlocksManager();
        this.messageManager = plugin.getMessageManager();
        if (this.blockManager == null || this.lostBlocksManager == null || this.messageManager == null) {
            throw new IllegalStateException("Managers no inicializados para PlayerDeathListener");
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();

        if (event.getKeepInventory()) {
            return;
        }

        List<ItemStack> drops = event.getDrops();
        if (drops == null || drops.isEmpty()) {
            return;
        }

        // The iterator's remove is used because it is the supported way to delete from the drops
        // list while looping over it. The clone is taken before removal so the stored stack is
        // separate from the list entry.
        Iterator<ItemStack> iterator = drops.iterator();
        int removedCount = 0;
        while (iterator.hasNext()) {
            ItemStack item = iterator.next();
            if (blockManager.isLinkBlock(item)) {
                try {
                    ItemStack clone = item.clone();
                    iterator.remove();
                    lostBlocksManager.addLostBlock(clone, player.getUniqueId());
                    removedCount++;
                } catch (Exception e) {
                    plugin.getLogger().log(Level.SEVERE, "Error al procesar LinkBlock en muerte de " + player.getName(), e);
                }
            }
        }

        // The message is sent only when at least one LinkBlock was moved, with the count as text.
        if (removedCount > 0) {
            messageManager.sendMessage(player, "death.items_sent_to_lost", "%count%", String.valueOf(removedCount));
        }
    }
}
