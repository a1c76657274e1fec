/*
 * Builds and opens a chest menu for one player listing every global block the configuration marks
 * as not public, one item per block. All the work happens in openInventory on each call. It
 * optionally fills the menu with a blank-named filler and orders names so fixed slots are claimed
 * first. Each block's item comes from BlockManager, and its lore gets a cost line and, when
 * PlayerDataManager holds a placed location for this player, an acquired marker. findFirstFreeSlot
 * treats filler, air and empty slots as free, which is why the same placeholder instance is passed
 * around.
 */
package com.norsarix.linkblocks.gui;

import com.norsarix.linkblocks.Main;
import com.norsarix.linkblocks.manager.BlockManager;
import com.norsarix.linkblocks.utils.ColorUtils;
import com.norsarix.linkblocks.utils.ConfigManager;
import com.norsarix.linkblocks.utils.PlayerDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class GlobalBlocksGUI {

    private final Main plugin;
    private final ConfigManager configManager;
    private final BlockManager blockManager;
    private final PlayerDataManager playerDataManager;

    public GlobalBlocksGUI(Main plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.blockManager = plugin.getBlockManager();
        this.playerDataManager = plugin.getPlayerDataManager();

        // Fails at construction, rather than on the first open, when the config or block manager
        // is missing.
        if (this.configManager == null || this.blockManager == null) {
            throw new IllegalStateException("Managers no inicializados para GlobalBlocksGUI");
        }
    }

    public void openInventory(Player player) {
        String title = configManager.getGuiTitle("global_blocks");
        int size = configManager.getGuiSize("global_blocks");
        Inventory gui = Bukkit.createInventory(null, size, title);

        // An unknown name (matchMaterial returns null) or AIR falls back to gray stained glass
        // pane.
        Material fillMaterial = Material.matchMaterial(configManager.getFillItemMaterial());
        ItemStack placeholder = createPlaceholderItem(fillMaterial != null && fillMaterial != Material.AIR ? fillMaterial : Material.GRAY_STAINED_GLASS_PANE);

        if (configManager.shouldFillEmptySlots()) {
            for (int i = 0; i < size; i++) {
                gui.setItem(i, placeholder);
            }
        }

        Set<String> blockNameSet = configManager.getAllGlobalBlockNames();
        if (blockNameSet == null) {
            blockNameSet = Collections.emptySet();
        }

        List<String> blockNames = new ArrayList<>();
        for (String name : blockNameSet) {
            // Public blocks are left out; only blocks whose config marks them as not public are
            // listed.
            if (!configManager.isGlobalBlockPublic(name)) {
                blockNames.add(name);
            }
        }
        // Blocks with no slot, slot -1 (first free slot) or no section sort last (999), after the
        // fixed slots. Ties keep the set's iteration order.
        blockNames.sort(Comparator.comparingInt(name -> {
            ConfigurationSection cs = configManager.getGlobalBlockConfigSection(name);
            int slot = cs != null ? cs.getInt("slot", 999) : 999;
            return slot >= 0 ? slot : 999;
        }));

        int itemsAdded = 0;
        for (String blockName : blockNames) {
            // Stops once as many items were placed as the menu has slots, since nothing more could
            // fit.
            if (itemsAdded >= size) break;

            ConfigurationSection blockConfig = configManager.getGlobalBlockConfigSection(blockName);
            if (blockConfig == null) continue;

            // Unlike the sort key, a missing slot here defaults to -1, so the block takes the
            // first free slot. Values below -1, or at or past size, match neither branch below and
            // the block is left out without a warning, e.g. slot 60 in a 54-slot menu.
            int slot = blockConfig.getInt("slot", -1);
            ItemStack item = blockManager.createGlobalBlockItem(blockName, null);
            if (item == null) continue;

            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                List<String> lore = meta.getLore() != null ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                boolean metaChanged = false;

                // Añadir costo si existe
                double cost = blockConfig.getDouble("buy_cost", 0.0);
                if (cost > 0) {
                    // The cost line is skipped when an existing lore line, after stripping colors
                    // and lowercasing, already contains "costo:", so a cost written in the block's
                    // own lore is not shown twice. A blank separator goes in only when the last
                    // lore line has text.
                    boolean costExists = lore.stream().anyMatch(line -> ColorUtils.stripColor(line).toLowerCase().contains("costo:"));
                    if (!costExists) {
                        if (!lore.isEmpty() && !lore.get(lore.size() - 1).trim().isEmpty()) lore.add("");
                        lore.add(ColorUtils.colorize("&eCosto: &6" + String.format("%.2f", cost)));
                        metaChanged = true;
                    }
                }

                // Si el jugador ya colocó el bloque, marcar con encantamiento y una línea de estado
                boolean hasPlaced = playerDataManager.getGlobalPlacedLocation(player.getUniqueId(), blockName) != null;
                // A LURE enchantment with enchants hidden gives the glint without listing the
                // enchantment. Skipping items that already hide enchants keeps the glint and
                // status line from being added a second time.
                if (hasPlaced && !meta.hasItemFlag(ItemFlag.HIDE_ENCHANTS)) {
                    meta.addEnchant(Enchantment.LURE, 1, true);
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                    metaChanged = true;

                    if (!lore.isEmpty() && !lore.get(lore.size() - 1).trim().isEmpty()) lore.add("");

                    String statusLine = configManager.getLoreFormatStatusAcquired();
                    lore.add(statusLine);
                }

                // Meta is written back only if the cost or status step changed it; otherwise the
                // item from BlockManager is placed as returned.
                if (metaChanged) {
                    meta.setLore(lore);
                    item.setItemMeta(meta);
                }
            }

            if (slot >= 0 && slot < size) {
                // A fixed slot is taken only if an earlier block already claimed it. Because fixed
                // slots sort first, a clash moves the later block to the first free slot instead
                // of dropping it.
                if (gui.getItem(slot) == null || gui.getItem(slot).isSimilar(placeholder)) {
                    gui.setItem(slot, item);
                    itemsAdded++;
                } else {
                    int firstEmpty = findFirstFreeSlot(gui, placeholder, size);
                    if (firstEmpty != -1) {
                        gui.setItem(firstEmpty, item);
                        itemsAdded++;
                    } else {
                        plugin.getLogger().warning("GUI Global llena, no se pudo añadir '" + blockName + "' (slot " + slot + " ocupado).");
                    }
                }
            } else if (slot == -1) {
                int firstEmpty = findFirstFreeSlot(gui, placeholder, size);
                if (firstEmpty != -1) {
                    gui.setItem(firstEmpty, item);
                    itemsAdded++;
                } else {
                    plugin.getLogger().warning("GUI Global llena, no se pudo añadir '" + blockName + "' (slot -1).");
                }
            }
        }
        player.openInventory(gui);
    }

    /**
     * Returns the lowest index below maxSize holding nothing, air or an item similar to the
     * filler, or -1 when every slot holds a real item.
     */
    private int findFirstFreeSlot(Inventory gui, ItemStack placeholder, int maxSize) {
        for (int i = 0; i < maxSize; i++) {
            ItemStack current = gui.getItem(i);
            if (current == null || current.isSimilar(placeholder) || current.getType() == Material.AIR) {
                return i;
            }
        }
        return -1;
    }

    private ItemStack createPlaceholderItem(Material material) {
        ItemStack fillItem = new ItemStack(material);
        ItemMeta fillMeta = fillItem.getItemMeta();
        if (fillMeta != null) {
            // A single-space name makes the filler show no visible title when hovered.
            fillMeta.setDisplayName(" ");
            fillItem.setItemMeta(fillMeta);
        }
        return fillItem;
    }
}
