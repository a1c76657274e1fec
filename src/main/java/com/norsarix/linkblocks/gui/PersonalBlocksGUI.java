/*
 * Builds and opens a chest-style shop menu listing every personal block defined in the config, one
 * icon per block. Slots may first be filled with a placeholder pane, then block ids are sorted so
 * blocks with a fixed slot are placed before those without one, which take the first free slot.
 * Each icon's lore ends with a status line chosen from the player's ownership and purchase limit,
 * plus an id line. The icon carries the block id in its persistent data. A slot counts as free
 * when it is empty, air, or holds the placeholder, which findFirstFreeSlot and the fixed-slot
 * check both rely on.
 */
package com.norsarix.linkblocks.gui;

import com.norsarix.linkblocks.Main;
import com.norsarix.linkblocks.PluginKeys;
import com.norsarix.linkblocks.utils.ColorUtils;
import com.norsarix.linkblocks.utils.ConfigManager;
import com.norsarix.linkblocks.utils.PermissionChecker;
import com.norsarix.linkblocks.utils.PlayerDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class PersonalBlocksGUI {

    private final Main plugin;
    private final ConfigManager configManager;
    private final PlayerDataManager playerDataManager;

    /**
     * Throws IllegalStateException unless the plugin's ConfigManager and PlayerDataManager already
     * exist, so the plugin must create them before this GUI.
     */
    public PersonalBlocksGUI(Main plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.playerDataManager = plugin.getPlayerDataManager();

        if (this.configManager == null || this.playerDataManager == null) {
            throw new IllegalStateException("Managers no inicializados para PersonalBlocksGUI");
        }
    }

    /**
     * Abre el inventario GUI de la tienda de Bloques Personales manteniendo los slots configurados.
     * @param player El jugador que abre el GUI.
     */
    public void openInventory(Player player) {
        String title = configManager.getGuiTitle("personal_blocks");
        int size = configManager.getGuiSize("personal_blocks");
        Inventory gui = Bukkit.createInventory(null, size, title);

        Material fillMaterial = Material.matchMaterial(configManager.getFillItemMaterial());
        // An unknown or AIR fill material falls back to a gray pane; the placeholder is built even
        // when filling is off because it is also the "free slot" marker in later checks.
        ItemStack placeholderItem = createPlaceholderItem(fillMaterial != null && fillMaterial != Material.AIR ? fillMaterial : Material.GRAY_STAINED_GLASS_PANE);
        if (configManager.shouldFillEmptySlots()) {
            for (int i = 0; i < size; i++) gui.setItem(i, placeholderItem);
        }

        Set<String> personalBlockIdSet = configManager.getAllPersonalBlockIds();
        if (personalBlockIdSet == null || personalBlockIdSet.isEmpty()) {
             personalBlockIdSet = Collections.emptySet();
        }
        List<String> personalBlockIds = new ArrayList<>(personalBlockIdSet);

        // 1. Ordenar por slot configurado (slot -1, primer hueco libre, va tras los fijos)
        personalBlockIds.sort(Comparator.comparingInt(id -> {
            ConfigurationSection bd = configManager.getPersonalBlockDefinitionSection(id);
            int slot = (bd != null) ? bd.getInt("slot", 999) : 999;
            return slot >= 0 ? slot : 999;
        }));

        int playerLimit = PermissionChecker.getPlayerPersonalBlockLimit(player, configManager);
        int currentOwnedCount = playerDataManager.getOwnedPersonalBlockIds(player.getUniqueId()).size();
        // Example: limit 3 and 3 owned gives true, so every block not yet owned shows the
        // limit-reached status instead of a buy status.
        boolean hasReachedLimit = (currentOwnedCount >= playerLimit);
        int itemsAdded = 0;

        // 2. Poblar
        for (String blockIdentifier : personalBlockIds) {
            // Every placement increments itemsAdded, so once the count equals the menu size no
            // slot can remain and the loop stops.
            if (itemsAdded >= size) break;
            ConfigurationSection blockDef = configManager.getPersonalBlockDefinitionSection(blockIdentifier);
            if (blockDef == null) continue;

            int configuredSlot = blockDef.getInt("slot", -1);
            double buyCost = blockDef.getDouble("buy_cost", 0.0);

            String displayMaterialString = blockDef.getString("shop_item_material", "STONE");
            Material displayMaterial = Material.matchMaterial(displayMaterialString);
            if (displayMaterial == null || displayMaterial == Material.AIR) {
                displayMaterial = Material.STONE;
            }

            ItemStack guiItem = new ItemStack(displayMaterial);
            ItemMeta meta = guiItem.getItemMeta();
            if (meta == null) continue;

            String displayName = ColorUtils.colorize(blockDef.getString("shop_item_name", "&c" + blockIdentifier));
            // %cost% is formatted with two decimals using the default locale, e.g. 150.0 becomes
            // "150.00".
            List<String> displayLore = blockDef.getStringList("shop_item_lore").stream()
                    .map(line -> ColorUtils.colorize(line.replace("%cost%", String.format("%.2f", buyCost))))
                    .collect(Collectors.toList());

            boolean playerHasThis = playerDataManager.hasPersonalBlock(player.getUniqueId(), blockIdentifier);
            // The blank line separates config lore from the status and id lines added below.
            displayLore.add("");

            String statusTextRaw = "";
            // Status precedence: owned, then limit reached, then cost of zero or less (not for
            // sale), then buyable; a blank configured text adds no status line.
            if (playerHasThis) {
                statusTextRaw = configManager.getLoreFormatStatusAcquired();
            } else if (hasReachedLimit) {
                statusTextRaw = configManager.getLoreFormatStatusLimitReached()
                        .replace("%current%", String.valueOf(currentOwnedCount))
                        .replace("%limit%", String.valueOf(playerLimit));
            } else if (buyCost <= 0) {
                statusTextRaw = configManager.getLoreFormatStatusNotForSale();
            } else {
                statusTextRaw = configManager.getLoreFormatStatusCanBuy();
            }
            if (!statusTextRaw.isBlank()) displayLore.add(statusTextRaw);

            String idTextRaw = configManager.getLoreFormatInternalId();
            if (!idTextRaw.isBlank()) displayLore.add(idTextRaw.replace("%id%", blockIdentifier));
            else displayLore.add(ColorUtils.colorize("&8ID: " + blockIdentifier));

            if (playerHasThis) {
                // The enchantment is only there to make owned blocks glow; HIDE_ENCHANTS keeps it
                // out of the tooltip.
                meta.addEnchant(Enchantment.LURE, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }

            meta.getPersistentDataContainer().set(PluginKeys.LINKBLOCK_ID, PersistentDataType.STRING, blockIdentifier);
            meta.setDisplayName(displayName);
            meta.setLore(displayLore);
            guiItem.setItemMeta(meta);

            // A fixed slot already taken by an earlier icon sends this block to the first free
            // slot instead of overwriting it.
            if (configuredSlot >= 0 && configuredSlot < size) {
                if (gui.getItem(configuredSlot) == null || gui.getItem(configuredSlot).isSimilar(placeholderItem)) {
                    gui.setItem(configuredSlot, guiItem);
                    itemsAdded++;
                } else {
                    int freeSlot = findFirstFreeSlot(gui, placeholderItem, size);
                    if (freeSlot != -1) {
                        gui.setItem(freeSlot, guiItem);
                        itemsAdded++;
                    }
                    else plugin.getLogger().warning("GUI Personal llena, no se pudo añadir '" + blockIdentifier + "'.");
                }
            } else if (configuredSlot == -1) {
                int freeSlot = findFirstFreeSlot(gui, placeholderItem, size);
                if (freeSlot != -1) {
                    gui.setItem(freeSlot, guiItem);
                    itemsAdded++;
                }
                else plugin.getLogger().warning("GUI Personal llena, no se pudo añadir '" + blockIdentifier + "'.");
            }
        }
        player.openInventory(gui);
    }

    /**
     * Scans slots 0 to maxSize-1 in order and returns the first empty, air or placeholder-matching
     * slot, or -1 when all hold real icons.
     */
    private int findFirstFreeSlot(Inventory gui, ItemStack placeholder, int maxSize) {
        for (int i = 0; i < maxSize; i++) {
            ItemStack current = gui.getItem(i);
            if (current == null || current.getType() == Material.AIR || (placeholder != null && current.isSimilar(placeholder))) return i;
        }
        return -1;
    }

    private ItemStack createPlaceholderItem(Material material) {
        if (material == null || material == Material.AIR) material = Material.GRAY_STAINED_GLASS_PANE;
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // A single-space name gives the pane a blank tooltip title.
            meta.setDisplayName(" ");
            item.setItemMeta(meta);
        }
        return item;
    }
}
