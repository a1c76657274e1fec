/*
 * Handles inventory clicks for two jobs. It stops a player from taking another player's LinkBlock
 * out of a chest, barrel, shulker box, dispenser, dropper or hopper unless they hold
 * linkblocks.admin.bypass.chest. It also runs the plugin's menus, which it recognises only by the
 * open view's title. In those menus every top-inventory click is cancelled first, then paging and
 * close buttons are read from a GUI_ACTION tag, and item clicks in the global shop, personal shop
 * or lost-blocks list go to helpers. Each helper checks its preconditions and free slots,
 * withdraws the cost through Vault, gives the item and refunds the cost when the item cannot be
 * built or does not fit.
 */
package com.norsarix.linkblocks.listeners;

import com.norsarix.linkblocks.Main;
import com.norsarix.linkblocks.PluginKeys;
import com.norsarix.linkblocks.gui.LostBlocksGUI;
import com.norsarix.linkblocks.manager.BlockManager;
import com.norsarix.linkblocks.manager.LostBlocksManager;
import com.norsarix.linkblocks.manager.MessageManager;
import com.norsarix.linkblocks.utils.ColorUtils;
import com.norsarix.linkblocks.utils.ConfigManager;
import com.norsarix.linkblocks.utils.PermissionChecker;
import com.norsarix.linkblocks.utils.PlayerDataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class InventoryClickListener implements Listener {

    private final Main plugin;
    private final ConfigManager configManager;
    private final PlayerDataManager playerDataManager;
    private final MessageManager messageManager;
    private final BlockManager blockManager;
    private final LostBlocksManager lostBlocksManager;
    private final Economy economy;
    private final LostBlocksGUI lostBlocksGUI;
    /**
     * Menu titles are read from config once, in the constructor, and kept in these final fields.
     * Three are matched exactly against the view title; the lost-blocks title is matched as a
     * prefix, so any title that starts with it counts as that list.
     */
    private final String globalGuiTitle;
    private final String personalGuiTitle;
    private final String lostGuiTitleBase;
    private final String myBlocksGuiTitle;

    /**
     * Takes each collaborator from the plugin, and the economy from the static Vault getter, then
     * throws IllegalStateException if any is null. The listener therefore cannot be built before
     * all managers, the lost-blocks GUI and the economy exist.
     */
    public InventoryClickListener(Main plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.playerDataManager = plugin.getPlayerDataManager();
        this.messageManager = plugin.getMessageManager();
        this.blockManager = plugin.getBlockManager();
        this.lostBlocksManager = plugin.getLostBlocksManager();
        this.economy = Main.getEconomy();
        this.lostBlocksGUI = plugin.getLostBlocksGUI();
        if (configManager == null || playerDataManager == null || messageManager == null || blockManager == null || lostBlocksManager == null || economy == null || lostBlocksGUI == null) { throw new IllegalStateException("Dependencias nulas para InventoryClickListener"); }
        this.globalGuiTitle = configManager.getGuiTitle("global_blocks");
        this.personalGuiTitle = configManager.getGuiTitle("personal_blocks");
        this.lostGuiTitleBase = configManager.getGuiTitle("lost_blocks");
        this.myBlocksGuiTitle = configManager.getGuiTitle("myblocks"); // Se necesita para cancelar clics
    }

    /**
     * LOW priority means these cancellations are already set when handlers at NORMAL and later
     * run. Clicks by non-player entities are ignored.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        Inventory clickedInventory = event.getClickedInventory();
        Inventory topInventory = event.getView().getTopInventory();
        ItemStack clickedItem = event.getCurrentItem();
        ItemStack cursorItem = event.getCursor();

         if (topInventory == null) return;

        // --- Protección Contenedores Estándar ---
        InventoryType topInvType = topInventory.getType();
         // Only these six top-inventory types get the ownership check; the menus below are handled
         // regardless of type.
         boolean isStandardContainer = (topInvType == InventoryType.CHEST || topInvType == InventoryType.BARREL || topInvType == InventoryType.SHULKER_BOX || topInvType == InventoryType.DISPENSER || topInvType == InventoryType.DROPPER || topInvType == InventoryType.HOPPER);

        if (isStandardContainer) {
             // Both values keep their defaults unless one of the first two branches sets them; the
             // later empty branches exist only to fall through without marking a take.
             ItemStack itemToCheck = null;
             boolean isTakingAction = false;

             // A take from the container is any PICKUP_* action, a shift-move out, a number-key
             // swap with the hotbar, or a double-click that collects copies of the cursor's item
             // from the container; placing, swapping with the cursor or clicking the lower
             // inventory otherwise never reaches the ownership check.
             if (event.getAction() == InventoryAction.COLLECT_TO_CURSOR && cursorItem != null && topInventory.containsAtLeast(cursorItem, 1)) {
                  itemToCheck = cursorItem; // Lo recogido del contenedor es igual al item del cursor
                  isTakingAction = true;
             }
             else if (clickedInventory == topInventory && clickedItem != null && clickedItem.getType() != Material.AIR) {
                  // The action test is done on the enum name. For example, PICKUP_HALF matches
                  // "PICKUP" and HOTBAR_SWAP matches "HOTBAR", so right-click splitting and
                  // number-key swaps out of a container slot both count as taking.
                  itemToCheck = clickedItem;
                  // Determinar si es una acción de sacar (incluye MOVE_TO_OTHER y HOTBAR_*)
                  isTakingAction = event.getAction().name().contains("PICKUP") || event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY || event.getAction().name().startsWith("HOTBAR");
             }
             else if (cursorItem != null && cursorItem.getType() != Material.AIR && clickedInventory != topInventory) {
                  // No consideramos esto "sacar"
             }
             else if (cursorItem != null && cursorItem.getType() != Material.AIR && clickedInventory == topInventory && event.getAction().name().contains("PLACE")) {
                 // No consideramos esto "sacar"
             }
             else if (clickedInventory == null || clickedInventory == topInventory) {
                  // Otros clics, no son "sacar" directos relevantes aquí
             }
             else if (clickedItem != null && clickedItem.getType() != Material.AIR && event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
                 // Cubierto por el primer if
             }

            // Si era una acción de sacar y el item es LinkBlock
            if (isTakingAction && itemToCheck != null && blockManager.isLinkBlock(itemToCheck)) {
                 // Ownership comes only from the LINKBLOCK_OWNER_UUID string tag. An item with no
                 // tag, or tagged with the clicker's own UUID, passes unchecked.
                 ItemMeta meta = itemToCheck.getItemMeta();
                 if (meta != null) {
                     PersistentDataContainer pdc = meta.getPersistentDataContainer();
                     String ownerUUID = pdc.get(PluginKeys.LINKBLOCK_OWNER_UUID, PersistentDataType.STRING);

                     // Si tiene dueño y no eres tú (y no eres admin bypass)
                     if (ownerUUID != null && !ownerUUID.equals(player.getUniqueId().toString())) {
                         if (!player.hasPermission("linkblocks.admin.bypass.chest")) {
                             messageManager.sendMessage(player, "error.cannot_take_others_block");
                             event.setCancelled(true);
                             // The client may already show the stack moved, so the inventory is
                             // resent after cancelling. Returning here skips the menu logic
                             // entirely.
                             player.updateInventory(); // Refrescar
                             return;
                         } else {
                              // A bypassing admin is only logged at FINE; the click is not
                              // cancelled and goes on to the menu checks.
                              plugin.getLogger().fine("Admin " + player.getName() + " sacando bloque de " + ownerUUID + " de contenedor (bypass).");
                         }
                     }
                 }
            }
        }
        // --- FIN Protección Contenedores ---

        // --- Lógica Clics en Nuestras GUIs ---
        String inventoryTitle = event.getView().getTitle();
        boolean isGlobalGUI = inventoryTitle.equals(globalGuiTitle);
        boolean isPersonalGUI = inventoryTitle.equals(personalGuiTitle);
        boolean isLostGUI = inventoryTitle.startsWith(lostGuiTitleBase);
        boolean isMyBlocksGUI = inventoryTitle.equals(myBlocksGuiTitle);

        // Any view that is not one of the four menus ends here, so for ordinary inventories the
        // container check above is all this handler does.
        if (!isGlobalGUI && !isPersonalGUI && !isLostGUI && !isMyBlocksGUI) { return; }

        // Clicks in the player's own lower inventory are left alone, except shift-clicks, which
        // are cancelled because they would move items into the menu.
        if (clickedInventory == topInventory) { // Clic en arriba
            // Cancelling before any other check means even clicks on empty slots, unknown items or
            // failed purchases never move items inside a menu.
            event.setCancelled(true); // Cancelar todo lo que pase arriba

            if (clickedItem == null || clickedItem.getType() == Material.AIR) { return; } // Clic en vacío

            ItemMeta meta = clickedItem.getItemMeta();
            // The tag container is null when the item has no meta. Both the action buttons and the
            // block entries depend on it, so such items do nothing.
            PersistentDataContainer pdc = (meta != null) ? meta.getPersistentDataContainer() : null;

             // --- Primero, manejar botones de acción GUI como páginas u cierre ---
            if (pdc != null && pdc.has(PluginKeys.GUI_ACTION, PersistentDataType.STRING)) {
                String guiAction = pdc.get(PluginKeys.GUI_ACTION, PersistentDataType.STRING);
                plugin.getLogger().fine("Acción GUI detectada: " + guiAction);
                // An action value other than these three leaves the switch and continues to the
                // item handling below.
                switch (guiAction) {
                    case "previous_page":
                    case "next_page":
                        // Page buttons carry their target page in GUI_TARGET_PAGE, and only the
                        // lost-blocks list reopens at that page. In the other menus a page button
                        // does nothing, and the click stays cancelled.
                        if (isLostGUI) {
                            Integer page = pdc.get(PluginKeys.GUI_TARGET_PAGE, PersistentDataType.INTEGER);
                            if (page != null) lostBlocksGUI.openInventory(player, page);
                        }
                        return; // Fin del clic
                    case "close_gui": player.closeInventory(); return; // Fin del clic
                }
            }
             // --- FIN Botones de Acción ---

            // --- Si no es botón de acción, verificar si es LinkBlock o click vacio ---
            // Considera MyBlocks como no interactiva más allá de los botones de acción
            if(isMyBlocksGUI) return; // No se puede hacer clic en MyBlocks más que en sus botones

            // A partir de aquí, solo se procesa si el item parece un LinkBlock
             if (pdc == null) { return; } // Si no tiene PDC, no es relevante

             // The helper is chosen by both the menu and the tag present: shop entries need
             // LINKBLOCK_ID and lost entries need LOSTBLOCK_INDEX. Any exception from a helper is
             // logged at SEVERE with the title and player, and the player gets error.generic and
             // the menu closes.
             try {
                 if (isGlobalGUI && pdc.has(PluginKeys.LINKBLOCK_ID, PersistentDataType.STRING)) { handleGlobalGUIClick(player, clickedItem, pdc); }
                 else if (isPersonalGUI && pdc.has(PluginKeys.LINKBLOCK_ID, PersistentDataType.STRING)) { handlePersonalGUIClick(player, clickedItem, pdc); }
                 else if (isLostGUI && pdc.has(PluginKeys.LOSTBLOCK_INDEX, PersistentDataType.INTEGER)) { handleLostGUIClick(player, clickedItem, pdc); }
             } catch (Exception e) { plugin.getLogger().log(Level.SEVERE, "Error procesando clic en GUI '" + inventoryTitle + "' por " + player.getName(), e); messageManager.sendMessage(player, "error.generic"); player.closeInventory(); }

        } else { // Clic en inventario inferior
             // Bloquear shift-clic desde abajo hacia la GUI
             if (event.getClick().isShiftClick()) { event.setCancelled(true); }
        }
    }

     // --- Helper handle...Click ---

     private void handleGlobalGUIClick(Player player, ItemStack clickedItem, PersistentDataContainer pdc) {
          // Buying a global block runs its checks in this order: type tag is "global", block is
          // not public, config section exists, player has no placed location for it, buy_cost is
          // above zero, one slot is empty, balance covers the cost. Only then is money withdrawn.
          // For example, a missing buy_cost defaults to 0.0 and yields not_for_sale.
          String blockId = pdc.get(PluginKeys.LINKBLOCK_ID, PersistentDataType.STRING);
          if (blockId == null || !"global".equals(pdc.get(PluginKeys.LINKBLOCK_TYPE, PersistentDataType.STRING))) { return; }
          if (configManager.isGlobalBlockPublic(blockId)) { return; }
          ConfigurationSection blockConfig = configManager.getGlobalBlockConfigSection(blockId); if (blockConfig == null) { return; }
          if (playerDataManager.getGlobalPlacedLocation(player.getUniqueId(), blockId) != null) { messageManager.sendMessage(player, "buy.global.already_placed", "%block%", blockId); return; }
          double cost = blockConfig.getDouble("buy_cost", 0.0); if (cost <= 0) { messageManager.sendMessage(player, "buy.global.not_for_sale", "%block%", blockId); return; }
          // Checking for an empty slot before withdrawing means the usual full-inventory case is
          // refused without any charge.
          if (!hasEmptySlots(player.getInventory(), 1)) { messageManager.sendMessage(player, "error.inventory_full_need_slots", "%slots%", "1"); return; }
          // The cost is shown with two decimals, e.g. 1500 becomes "1500.00".
          if (economy.getBalance(player) < cost) { messageManager.sendMessage(player, "not_enough_money", "%cost%", String.format("%.2f", cost)); return; }
          EconomyResponse response = economy.withdrawPlayer(player, cost);
          if (response.transactionSuccess()) {
              ItemStack itemToGive = blockManager.createGlobalBlockItem(blockId, player); // Dueño es el comprador
               // If the item cannot be built, the amount already withdrawn is deposited back
               // before returning.
               if (itemToGive == null) { economy.depositPlayer(player, cost); messageManager.sendMessage(player, "buy.error", "%error%", "Error interno."); return; }
               // addItem returns the stacks that did not fit, keyed by argument index; an empty
               // map means everything went in.
               Map<Integer, ItemStack> didntFit = player.getInventory().addItem(itemToGive);
              if (didntFit.isEmpty()) {
                   messageManager.sendMessage(player, "buy.global.success", "%block%", blockId, "%cost%", String.format("%.2f", cost));
              } else {
                   economy.depositPlayer(player, cost); messageManager.sendMessage(player, "player_inventory_full", "%player%", player.getName());
                   didntFit.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item)); messageManager.sendMessage(player, "buy.dropped_item");
              }
              // The menu closes after every successful withdrawal, whether or not the item fit.
              // When the withdrawal fails, the Vault error text is sent and the menu stays open.
              player.closeInventory();
          } else { messageManager.sendMessage(player, "buy.error", "%error%", response.errorMessage); }
     }

     /**
      * The personal shop gives a pair of items, "set1" and "set2", for one price, so two empty
      * slots are required. The already-owned check runs before the limit check, so a repeat
      * purchase reports already owned even at the limit.
      */
     private void handlePersonalGUIClick(Player player, ItemStack clickedItem, PersistentDataContainer pdc) {
           String pblockId = pdc.get(PluginKeys.LINKBLOCK_ID, PersistentDataType.STRING);
           // If no ID tag is present, the ID is taken from the first color-stripped lore line
           // starting with "ID: ". For example, "ID: 7 " gives "7".
           if (pblockId == null && clickedItem.hasItemMeta() && clickedItem.getItemMeta().hasLore()) { ItemMeta meta = clickedItem.getItemMeta(); for (String line : meta.getLore()) { String stripped = ColorUtils.stripColor(line); if (stripped.startsWith("ID: ")) { pblockId = stripped.substring(4).trim(); break; } } }
           if (pblockId == null) return; if (configManager.getPersonalBlockDefinitionSection(pblockId) == null) return;
           // The limit comes from the player's permissions and the count is the size of the
           // owned-ID collection. For example, with limit 3 and three owned, the purchase is
           // refused with personal_block_limit_reached.
           int playerLimit = PermissionChecker.getPlayerPersonalBlockLimit(player, configManager); int currentOwnedCount = playerDataManager.getOwnedPersonalBlockIds(player.getUniqueId()).size();
           if (playerDataManager.hasPersonalBlock(player.getUniqueId(), pblockId)) { messageManager.sendMessage(player, "personal_block_already_owned"); return; }
           if (currentOwnedCount >= playerLimit) { messageManager.sendMessage(player, "personal_block_limit_reached", "%limit%", String.valueOf(playerLimit)); return; }
           double cost = configManager.getPersonalBlockBuyCost(pblockId); if (cost <= 0) { messageManager.sendMessage(player, "buy.personal.not_for_sale"); return; }
           if (!hasEmptySlots(player.getInventory(), 2)) { messageManager.sendMessage(player, "error.inventory_full_need_slots", "%slots%", "2"); return; }
           if (economy.getBalance(player) < cost) { messageManager.sendMessage(player, "not_enough_money", "%cost%", String.format("%.2f", cost)); return; }
           EconomyResponse response = economy.withdrawPlayer(player, cost);
            if (response.transactionSuccess()) {
               ItemStack itemSet1 = blockManager.createPersonalBlockItem(pblockId, "set1", player); ItemStack itemSet2 = blockManager.createPersonalBlockItem(pblockId, "set2", player); // Dueño es el comprador
               if (itemSet1 == null || itemSet2 == null) { economy.depositPlayer(player, cost); messageManager.sendMessage(player, "buy.error", "%error%", "Error interno."); return; }
               // Both items go in one addItem call, so leftovers may be keyed 0, 1 or both.
               Map<Integer, ItemStack> notAdded = player.getInventory().addItem(itemSet1, itemSet2);
                // setPersonalLocation is called with "placeholder" and null only when both items
                // fit; on the refund path it is not called.
                if (notAdded.isEmpty()) { messageManager.sendMessage(player, "personal_block_bought", "%number%", pblockId, "%cost%", String.format("%.2f", cost)); playerDataManager.setPersonalLocation(player.getUniqueId(), pblockId, "placeholder", null); }
                else { economy.depositPlayer(player, cost); messageManager.sendMessage(player, "player_inventory_full", "%player%", player.getName()); notAdded.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item)); messageManager.sendMessage(player, "buy.dropped_item"); }
                player.closeInventory();
           } else { messageManager.sendMessage(player, "buy.error", "%error%", response.errorMessage); }
     }

     /**
      * Only the player whose UUID is stored on the entry may recover it. The price is the entry's
      * own recovery cost when present and zero or more, otherwise the config default. For example,
      * a stored -1 uses the default, while a stored 0 makes recovery free.
      */
     private void handleLostGUIClick(Player player, ItemStack clickedItem, PersistentDataContainer pdc) {
         Integer index = pdc.get(PluginKeys.LOSTBLOCK_INDEX, PersistentDataType.INTEGER);
         String ownerUUIDString = pdc.get(PluginKeys.LOSTBLOCK_OWNER_UUID, PersistentDataType.STRING);
         Double specificCost = pdc.get(PluginKeys.LOSTBLOCK_RECOVERY_COST, PersistentDataType.DOUBLE);
         if (index == null || ownerUUIDString == null) return;
         if (!player.getUniqueId().toString().equals(ownerUUIDString)) { messageManager.sendMessage(player, "recover.not_owner"); return; }
         double cost = (specificCost != null && specificCost >= 0) ? specificCost : configManager.getDefaultRecoveryCost();
         // As in the shops, a full inventory refuses before any charge, so the entry stays listed
         // and nothing is dropped.
         if (!hasEmptySlots(player.getInventory(), 1)) { messageManager.sendMessage(player, "error.inventory_full_need_slots", "%slots%", "1"); return; }
         if (economy.getBalance(player) < cost) { messageManager.sendMessage(player, "not_enough_money", "%cost%", String.format("%.2f", cost)); return; }
         EconomyResponse response = economy.withdrawPlayer(player, cost);
          if (response.transactionSuccess()) {
             // The item handed back is a clone of the displayed entry with the three LOSTBLOCK
             // tags removed, so it no longer reads as a lost-list entry.
             ItemStack originalItem = clickedItem.clone();
             ItemMeta originalMeta = originalItem.getItemMeta();
             if (originalMeta != null) {
                 PersistentDataContainer originalPDC = originalMeta.getPersistentDataContainer();
                 originalPDC.remove(PluginKeys.LOSTBLOCK_INDEX); // Quita metadatos de PERDIDO
                 originalPDC.remove(PluginKeys.LOSTBLOCK_OWNER_UUID);
                 originalPDC.remove(PluginKeys.LOSTBLOCK_RECOVERY_COST);
                 // The last three lore lines are treated as the lost-list additions. For example,
                 // five lines keep the first two; with fewer than three, the lore is cleared
                 // entirely.
                 if (originalMeta.hasLore()) { List<String> currentLore = originalMeta.getLore(); int linesToRemove = 3; if (currentLore.size() >= linesToRemove) { originalMeta.setLore(new ArrayList<>(currentLore.subList(0, currentLore.size() - linesToRemove))); } else { originalMeta.setLore(null); } }
                 originalItem.setItemMeta(originalMeta);
             }
             Map<Integer, ItemStack> didntFit = player.getInventory().addItem(originalItem);
             if (didntFit.isEmpty()) {
                 // The block ID for the message is read from the cleaned item; "?" is shown when
                 // none is found.
                 String blockId = blockManager.getLinkBlockId(originalItem);
                 messageManager.sendMessage(player, "block_recovered", "%block%", (blockId != null ? blockId : "?"), "%cost%", String.format("%.2f", cost));
                 // The entry is removed by index only after the item fits. If removal reports
                 // failure, the charge stands and only a warning is logged.
                 if (!lostBlocksManager.removeLostBlock(index)) { plugin.getLogger().warning("Cobrado por bloque (Idx " + index + ") pero falló eliminación!"); }
                 // No se refresca la GUI de perdidos aquí, se cierra
                 player.closeInventory();
             } else {
                 // Only if the add still fails after the slot check: the cost is refunded and the
                 // leftover is dropped.
                 economy.depositPlayer(player, cost); messageManager.sendMessage(player, "player_inventory_full", "%player%", player.getName());
                 didntFit.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item)); messageManager.sendMessage(player, "buy.dropped_item");
             }
         } else { messageManager.sendMessage(player, "recover.error", "%error%", response.errorMessage); }
     }

     /**
      * Counts storage slots that are null or AIR; armor and off-hand are not part of storage
      * contents. Partial stacks do not count, so a player with no empty slot is refused even if an
      * existing stack could absorb the item.
      */
     private boolean hasEmptySlots(PlayerInventory inv, int required) {
         int emptySlots = 0; for(ItemStack item : inv.getStorageContents()) { if(item == null || item.getType() == Material.AIR) emptySlots++; } return emptySlots >= required;
     }
}
