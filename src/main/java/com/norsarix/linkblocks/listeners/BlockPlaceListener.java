package com.norsarix.linkblocks.listeners;

import com.norsarix.linkblocks.Main;
import com.norsarix.linkblocks.manager.BlockManager;
import com.norsarix.linkblocks.manager.MessageManager;
import com.norsarix.linkblocks.utils.PlayerDataManager;

import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Listener para gestionar la colocación de LinkBlocks (globales y personales).
 */
public class BlockPlaceListener implements Listener {

    private final Main plugin;
    private final BlockManager blockManager;
    private final PlayerDataManager playerDataManager;
    private final MessageManager messageManager;

    public BlockPlaceListener(Main plugin) {
        this.plugin = plugin;
        this.blockManager = plugin.getBlockManager();
        this.playerDataManager = plugin.getPlayerDataManager();
        this.messageManager = plugin.getMessageManager();

        if (this.blockManager == null || this.playerDataManager == null || this.messageManager == null) {
            throw new IllegalStateException("Managers no inicializados para BlockPlaceListener");
        }
    }

    /**
     * Records where a LinkBlock is placed and enforces at most one placed copy per global block
     * and per personal set. HIGHEST runs after protection plugins, so a placement they cancel is
     * never recorded.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        ItemStack itemInHand = event.getItemInHand();
        Location placedLocation = event.getBlockPlaced().getLocation();

        // Verificar si el bloque colocado es uno de nuestros LinkBlocks
        if (itemInHand == null || itemInHand.getType() == Material.AIR || !blockManager.isLinkBlock(itemInHand)) {
            return;
        }

        String blockType = blockManager.getLinkBlockType(itemInHand);
        String blockId = blockManager.getLinkBlockId(itemInHand);
        UUID ownerUUID = player.getUniqueId();
        Main.BlockInfo newBlockInfoForCache = null; // Variable para construir el objeto caché

        if (blockId == null || blockType == null) {
            plugin.getLogger().warning("Item colocado parece LinkBlock pero falta NBT ID o Type. Item: " + itemInHand.getType());
            return;
        }

        // --- Lógica de Colocación Específica ---
        if ("global".equals(blockType)) {
            // Verificar si ya tiene este bloque global colocado
            if (playerDataManager.getGlobalPlacedLocation(ownerUUID, blockId) != null) {
                 messageManager.sendMessage(player, "place.global.already_placed", "%block%", blockId);
                 event.setCancelled(true);
                 return; // Salir si ya está puesto
             }
            // Guardar ubicación en PlayerData
            playerDataManager.setGlobalPlacedLocation(ownerUUID, blockId, placedLocation);
            messageManager.sendMessage(player, "block_placed", "%block%", blockId); // Mensaje genérico de colocación

            // Preparar info para caché
            newBlockInfoForCache = new Main.BlockInfo(ownerUUID, blockType, blockId, null, placedLocation);

        } else if ("personal".equals(blockType)) {
            String setType = blockManager.getPersonalSetType(itemInHand);
            if (setType == null) {
                plugin.getLogger().warning("Bloque personal colocado sin setType NBT? Jugador: " + player.getName() + ", ID: " + blockId);
                event.setCancelled(true);
                return; // Salir si falta el tipo de set
            }
            // Same set-key mapping as on break: anything other than "set1" is set2.
            String setKey = setType.equals("set1") ? "set1_location" : "set2_location";

            // Verificar si ya ha colocado este set específico de este bloque
            if (playerDataManager.getPersonalLocation(ownerUUID, blockId, setKey) != null) {
                messageManager.sendMessage(player, "place.personal.already_placed", "%block%", blockId, "%set%", setType);
                event.setCancelled(true);
                return; // Salir si este set ya está puesto
            }

            // Guardar ubicación en PlayerData
            playerDataManager.setPersonalLocation(ownerUUID, blockId, setKey, placedLocation);

            // Preparar info para caché
            newBlockInfoForCache = new Main.BlockInfo(ownerUUID, blockType, blockId, setType, placedLocation);

            // Mensaje específico de colocación personal
            String otherSetKey = setType.equals("set1") ? "set2_location" : "set1_location";
            Location otherSetLocationCheck = playerDataManager.getPersonalLocation(ownerUUID, blockId, otherSetKey);
            // If the other set is already down, this placement completes the pair, so the pair
            // message is sent even when set1 is placed second.
            if (otherSetLocationCheck != null) {
                 messageManager.sendMessage(player, "personal_set2_placed", "%number%", blockId); // Pasar blockId como %number%
            } else {
                 messageManager.sendMessage(player, "personal_set1_placed", "%number%", blockId); // Pasar blockId como %number%
            }
        }

        // Si el evento no fue cancelado y tenemos info para caché, añadir a la caché
        if (!event.isCancelled() && newBlockInfoForCache != null) {
            // Llamar al método público de Main
            plugin.getLogger().log(Level.FINE, "Llamando a addLinkBlockToCache para: {0}", placedLocation);
            plugin.addLinkBlockToCache(placedLocation, newBlockInfoForCache);
        }
    }
}
