/*
 * Reacts to blocks broken by players and keeps LinkBlocks from being lost or duplicated. A block
 * found in the plugin's active LinkBlock cache by its location is handled as a placed LinkBlock.
 * Its item is recreated from the cached info, then returned to the owner or, when someone else
 * broke it, handed to the lost-blocks manager. The saved placement and the cache entry are removed
 * unless the break is cancelled. Any other block whose state is an inventory holder has its
 * contents scanned, and each LinkBlock item with a readable owner UUID is sent to lost blocks and
 * removed, so only the rest drop.
 */
package com.norsarix.linkblocks.listeners;

import com.norsarix.linkblocks.Main;
import com.norsarix.linkblocks.PluginKeys;
import com.norsarix.linkblocks.manager.BlockManager;
import com.norsarix.linkblocks.manager.LostBlocksManager;
import com.norsarix.linkblocks.manager.MessageManager;
import com.norsarix.linkblocks.utils.PlayerDataManager;

import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class BlockBreakListener implements Listener {

    private final Main plugin;
    private final PlayerDataManager playerDataManager;
    private final BlockManager blockManager;
    private final MessageManager messageManager;
    private final LostBlocksManager lostBlocksManager;

    /**
     * Throws IllegalStateException unless all four managers already exist, so the plugin must
     * build them before registering this listener.
     */
    public BlockBreakListener(Main plugin) {
        this.plugin = plugin;
        this.playerDataManager = plugin.getPlayerDataManager();
        this.blockManager = plugin.getBlockManager();
        this.messageManager = plugin.getMessageManager();
        this.lostBlocksManager = plugin.getLostBlocksManager();

        // Verificar inicialización de managers
        if (this.playerDataManager == null || this.blockManager == null
                || this.messageManager == null || this.lostBlocksManager == null) {
            throw new IllegalStateException("Managers no inicializados para BlockBreakListener");
        }
    }

    // Prioridad HIGH
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Block brokenBlock = event.getBlock();
        Location brokenLocation = brokenBlock.getLocation();
        Player player = event.getPlayer();

        // --- LÓGICA DE ROTURA DE LINKBLOCK (USANDO CACHÉ) ---
        Main.BlockInfo brokenBlockInfo = plugin.getActiveLinkBlocksCache().get(brokenLocation);

        // A cache hit means the block is a placed LinkBlock; this path returns early, so a
        // LinkBlock that is itself a container never has its contents scanned.
        if (brokenBlockInfo != null) {
            handleLinkBlockBreak(event, player, brokenBlockInfo, brokenLocation);
            return; // Terminamos si era un LinkBlock
        }

        // --- LÓGICA DE ROTURA DE CONTENEDOR ---
        BlockState state = brokenBlock.getState();
        // getState gives the block's state; any inventory holder (chest, barrel, furnace and so
        // on) takes the container path.
        if (state instanceof InventoryHolder) {
            InventoryHolder holder = (InventoryHolder) state;
            handleContainerBreak(event, player, holder, brokenBlock.getType().name());
        }
    }

    /**
     * Recreates the broken block's item, decides who receives it, then removes the owner's saved
     * placement and the cache entry; a cancelled break leaves both in place.
     */
    private void handleLinkBlockBreak(BlockBreakEvent event, Player player, Main.BlockInfo brokenBlockInfo, Location brokenLocation) {
        plugin.getLogger().fine("LinkBlock roto en " + brokenLocation + " por " + player.getName());
        // The vanilla drop is suppressed because the recreated item, which carries the LinkBlock
        // data, is delivered instead.
        event.setDropItems(false);

        UUID ownerUUID = brokenBlockInfo.ownerUUID;
        String blockId = brokenBlockInfo.blockId;
        String blockType = brokenBlockInfo.blockType;
        String personalSetKey = null;
        ItemStack brokenItem = null;

        try {
            // The owner is looked up among online players only, so this is null while the owner is
            // offline.
            Player owner = Bukkit.getPlayer(ownerUUID);
            if ("global".equals(blockType)) {
                brokenItem = blockManager.createGlobalBlockItem(blockId, owner); // Pasar owner
            } else if ("personal".equals(blockType)) {
                String personalSetType = brokenBlockInfo.personalSetType;
                if (personalSetType != null) {
                    // "set1" maps to set1_location and any other set type maps to set2_location.
                    personalSetKey = personalSetType.equals("set1") ? "set1_location" : "set2_location";
                    brokenItem = blockManager.createPersonalBlockItem(blockId, personalSetType, owner); // Pasar owner
                }
            }
        } catch (Exception e) {
            // A failure here only logs; brokenItem stays null and is handled by the check below.
            plugin.getLogger().log(Level.SEVERE, "Error recreando ItemStack LinkBlock roto (ID: " + blockId + ")", e);
        }

        // When no item could be rebuilt, the saved placement and cache entry are still cleared and
        // the event is not cancelled, so the block breaks and nothing drops. A personal block with
        // no set type has a null personalSetKey, so only its cache entry is removed.
        if (brokenItem == null && blockType != null) {
            plugin.getLogger().warning("No se pudo recrear ItemStack para LinkBlock roto en " + brokenLocation + ". Limpiando datos/caché.");
            if ("global".equals(blockType)) playerDataManager.removeGlobalPlacedLocation(ownerUUID, blockId);
            else if (personalSetKey != null) playerDataManager.removePersonalLocation(ownerUUID, blockId, personalSetKey);
            plugin.removeLinkBlockFromCache(brokenLocation);
            return;
        }

        boolean breakCancelled = false; // Indicador si cancelamos por inventario lleno

        // Lógica de cesión/devolución
        if (player.getUniqueId().equals(ownerUUID)) {
            // Es el dueño
            if (player.getGameMode() != GameMode.CREATIVE) {
                // firstEmpty returns -1 when no slot is empty; the item is not stacked onto
                // partial stacks, so a full inventory always cancels.
                if (player.getInventory().firstEmpty() == -1) {
                    messageManager.sendMessage(player, "block_broken_inventory_full");
                    // Cancelar la rotura: no hay espacio para devolver el bloque
                    event.setCancelled(true);
                    // Cancelling keeps the block in the world, and with the flag set the placement
                    // data and cache stay, so the owner can break it again after making room.
                    breakCancelled = true;
                } else {
                    if (brokenItem != null) {
                        player.getInventory().addItem(brokenItem); // Dar item solo si hay espacio
                        messageManager.sendMessage(player, "block_broken_owner", "%block%", blockId);
                    } else {
                        messageManager.sendMessage(player, "break.error_item_recreation", "%block%", blockId); // Mensaje si falló la recreación
                    }
                }
            } else {
                // In creative mode no item is returned, but the placement is still cleared.
                messageManager.sendMessage(player, "break.creative", "%block%", blockId);
            }

            // Borrar datos solo si NO cancelamos
            if (!breakCancelled) {
                if ("global".equals(blockType)) playerDataManager.removeGlobalPlacedLocation(ownerUUID, blockId);
                else if (personalSetKey != null) playerDataManager.removePersonalLocation(ownerUUID, blockId, personalSetKey);
            }

        } else {
            // Rompió otro jugador
            String ownerName = Bukkit.getOfflinePlayer(ownerUUID).getName();
            // getName can be null for a player the server has never seen; this fallback fills the
            // %owner% placeholder.
            if (ownerName == null) ownerName = "Desconocido";

            // The permission only changes the message; the item goes to lost blocks either way.
            if (player.hasPermission("linkblocks.admin.break")) { // Admin break
                 messageManager.sendMessage(player, "break.admin", "%block%", blockId, "%owner%", ownerName);
            } else { // Non-admin break
                 messageManager.sendMessage(player, "break.other_player", "%block%", blockId);
            }

            // The clone is handed over, so the lost-blocks entry does not share this ItemStack.
            if (brokenItem != null) lostBlocksManager.addLostBlock(brokenItem.clone(), ownerUUID);
            else messageManager.sendMessage(player, "break.error_item_recreation_lost", "%block%", blockId); // Mensaje si falló la recreación

            // Borrar datos siempre que el dueño lo reciba o no
            if ("global".equals(blockType)) playerDataManager.removeGlobalPlacedLocation(ownerUUID, blockId);
            else if(personalSetKey != null) playerDataManager.removePersonalLocation(ownerUUID, blockId, personalSetKey);

            // Only an online owner is notified; an offline owner gets no message here.
            Player owner = Bukkit.getPlayer(ownerUUID);
            if (owner != null && owner.isOnline()) {
                messageManager.sendMessage(owner, "break.notification_lost", "%block%", blockId, "%player%", player.getName());
            }
        }

        // Limpiar caché SOLO si no se canceló la rotura por inventario lleno
        if (!breakCancelled) {
            // Only the owner path with a full inventory can set breakCancelled, so every other
            // outcome removes the cache entry.
            plugin.removeLinkBlockFromCache(brokenLocation);
        } else {
            plugin.getLogger().fine("Rotura cancelada, no se elimina caché: " + brokenLocation);
        }
    }

    /**
     * Moves LinkBlock items out of a broken container into lost blocks so they are not dropped on
     * the ground for the breaker to pick up.
     */
    private void handleContainerBreak(BlockBreakEvent event, Player player, InventoryHolder holder, String containerTypeName) {
        plugin.getLogger().fine("Contenedor (" + containerTypeName + ") roto en " + event.getBlock().getLocation() + " por " + player.getName() + ". Escaneando...");

        // A chest's own half only: the other half of a double chest stays in place with its items.
        Inventory inv = holder instanceof Chest ? ((Chest) holder).getBlockInventory() : holder.getInventory();
        // Index i of this array is the same slot index used by inv.setItem below.
        ItemStack[] contents = inv.getContents(); // Copia de seguridad
        boolean foundLinkBlock = false;
        boolean itemRemoved = false; // Indica si se ha quitado algún item del inventario

        // Recorrer la copia para evitar problemas si el inventario se modifica durante el bucle
        for (int i = 0; i < contents.length; i++) {
             ItemStack item = contents[i];
             // Only items the block manager recognises as LinkBlocks are touched; everything else
             // drops normally.
             if (item != null && item.getType() != Material.AIR && blockManager.isLinkBlock(item)) {
                 foundLinkBlock = true;
                 plugin.getLogger().fine(" -> Encontrado LinkBlock en slot " + i + ": " + item.getType());

                 UUID ownerUUID = null;
                 String ownerUUIDString = null;
                 String blockId = "?";
                 ItemMeta meta = item.getItemMeta();
                 if (meta != null) {
                     PersistentDataContainer container = meta.getPersistentDataContainer();
                     ownerUUIDString = container.get(PluginKeys.LINKBLOCK_OWNER_UUID, PersistentDataType.STRING);
                     // "?" is used in messages when the item has no id tag.
                     blockId = container.get(PluginKeys.LINKBLOCK_ID, PersistentDataType.STRING) != null ? container.get(PluginKeys.LINKBLOCK_ID, PersistentDataType.STRING) : "?";
                     if (ownerUUIDString != null) {
                         // A malformed UUID string is ignored, leaving ownerUUID null so the item
                         // takes the normal-drop branch.
                         try { ownerUUID = UUID.fromString(ownerUUIDString); } catch (IllegalArgumentException e) {}
                     }
                 }

                 if (ownerUUID != null) {
                     try {
                         lostBlocksManager.addLostBlock(item.clone(), ownerUUID);
                         plugin.getLogger().fine(" -> Enviado a lostblocks para dueño " + ownerUUID);

                         Player owner = Bukkit.getPlayer(ownerUUID);
                         // The owner is not notified when they broke their own container.
                         if (owner != null && owner.isOnline() && !owner.equals(player)) {
                              messageManager.sendMessage(owner, "break.notification_chest_lost", "%block%", blockId, "%player%", player.getName());
                         }
                         // Eliminar del inventario ORIGINAL
                         inv.setItem(i, null);
                         itemRemoved = true; // Marcar que hemos quitado un item
                     } catch (Exception e) {
                         plugin.getLogger().log(Level.SEVERE, "Error al procesar LinkBlock desde cofre roto (Slot " + i + ")", e);
                         // The slot is cleared even when the lost-blocks hand-off throws, so the
                         // item does not drop in that case either.
                         inv.setItem(i, null); // Intentar quitarlo igualmente
                         itemRemoved = true;
                     }
                 } else {
                     // Without an owner UUID the item cannot be routed, so it stays in the
                     // container and drops with the other contents.
                     plugin.getLogger().warning(" -> LinkBlock en cofre roto (Slot " + i + ") no tenía UUID de dueño válido. Permitiendo drop normal. Item: " + item.getType());
                     // Dejamos que se dropee si no podemos identificar al dueño
                 }
             }
        } // Fin del bucle for

        if (foundLinkBlock) {
             plugin.getLogger().fine("Contenedor roto procesado. LinkBlocks relevantes enviados a lostblocks.");
        }
    }
}
