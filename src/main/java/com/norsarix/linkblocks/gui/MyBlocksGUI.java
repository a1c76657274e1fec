/*
 * Opens a menu of the player's own link blocks: first the private global blocks they have placed,
 * then the personal blocks they own. Each entry is built fresh from the configuration and
 * PlayerDataManager, with world, coordinates and friend details written into the lore. All entries
 * are collected into one list before any slot is filled. The two loading sections are wrapped
 * separately, so a failure in one is logged and the menu still opens with whatever the other
 * produced. The menu size is fixed at construction, while title, filler and contents are read on
 * every open.
 */
package com.norsarix.linkblocks.gui;

import com.norsarix.linkblocks.Main;
import com.norsarix.linkblocks.utils.ColorUtils;
import com.norsarix.linkblocks.utils.ConfigManager;
import com.norsarix.linkblocks.utils.PlayerDataManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class MyBlocksGUI {

    private final Main plugin;
    private final ConfigManager configManager;
    private final PlayerDataManager playerDataManager;
    private final int guiSize;

    public MyBlocksGUI(Main plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.playerDataManager = plugin.getPlayerDataManager();
        if (this.configManager == null || this.playerDataManager == null) {
            throw new IllegalStateException("Managers no inicializados para MyBlocksGUI");
        }
        // Read once here, so a later change to the configured size needs a new instance.
        this.guiSize = configManager.getGuiSize("myblocks");
    }

    public void openInventory(Player player) {
        String title = configManager.getGuiTitle("myblocks");
        Inventory gui = Bukkit.createInventory(null, guiSize, title);
        ItemStack placeholder = createPlaceholderItem();

        if (configManager.shouldFillEmptySlots()) {
            for (int i = 0; i < guiSize; i++) {
                gui.setItem(i, placeholder);
            }
        }

        List<ItemStack> itemsToShow = new ArrayList<>();

        // --- Cargar Bloques Globales (SOLO PRIVADOS) ---
        try {
            // Global entries follow the set's own order and are not sorted. A block is skipped
            // when it is public, or when its config section, its stored location or that
            // location's world is missing.
            Set<String> placedGlobalIds = playerDataManager.getAllPlacedGlobalBlocks(player.getUniqueId());
            for (String blockId : placedGlobalIds) {
                if (configManager.isGlobalBlockPublic(blockId)) {
                    continue;
                }

                ConfigurationSection blockConfig = configManager.getGlobalBlockConfigSection(blockId);
                Location placedLocation = playerDataManager.getGlobalPlacedLocation(player.getUniqueId(), blockId);

                if (blockConfig != null && placedLocation != null && placedLocation.getWorld() != null) {
                    String materialName = blockConfig.getString("item_material", "STONE");
                    // Falls back to STONE when the configured material name is unknown or AIR.
                    Material mat = Material.matchMaterial(materialName);
                    if (mat == null || mat == Material.AIR) mat = Material.STONE;

                    ItemStack item = new ItemStack(mat);
                    ItemMeta meta = item.getItemMeta();
                    if (meta != null) {
                        meta.setDisplayName(ColorUtils.colorize(blockConfig.getString("name", "&f" + blockId) + " &7(Global Privado)"));
                        List<String> lore = new ArrayList<>();
                        lore.add(ColorUtils.colorize("&bType: &fGlobal Privado"));
                        lore.add(ColorUtils.colorize("&aPlaced on:"));
                        lore.add(ColorUtils.colorize("&7 World: &f" + placedLocation.getWorld().getName()));
                        lore.add(ColorUtils.colorize("&7 Coords: &f" + formatCoords(placedLocation)));

                        lore.add("");
                        // Global entries show only the friend count, unlike personal entries,
                        // which list names.
                        List<String> friends = playerDataManager.getGlobalFriends(player.getUniqueId(), blockId);
                        if (friends != null && !friends.isEmpty()) {
                            lore.add("");
                            lore.add(ColorUtils.colorize("&dAmigos: &f" + friends.size()));
                        }
                        meta.setLore(lore);
                        item.setItemMeta(meta);
                        itemsToShow.add(item);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends only the rest of the global section; entries already added stay
            // in the list and personal blocks still load.
            plugin.getLogger().log(Level.SEVERE, "Error al obtener bloques globales para GUI MyBlocks de " + player.getName(), e);
        }

        // --- Cargar Bloques Personales ---
        try {
            Set<String> ownedPersonalIds = playerDataManager.getOwnedPersonalBlockIds(player.getUniqueId());
            List<String> sortedIds = new ArrayList<>(ownedPersonalIds);
            // Sorts by all digits in the id read as one number, e.g. "pb_12" gives 12 and "a1b2"
            // also gives 12, so "pb_2" comes before "pb_10" although string order would put it
            // after. Ids with no digits, or digits too large for an int, throw
            // NumberFormatException and sort last. List.sort is stable, so ties keep set order.
            sortedIds.sort(Comparator.comparingInt(id -> {
                try {
                    return Integer.parseInt(id.replaceAll("[^0-9]",""));
                } catch (NumberFormatException ex) {
                    return Integer.MAX_VALUE;
                }
            }));

            for (String pblockId : sortedIds) {
                // Owned ids with no definition in the configuration are skipped without a message.
                ConfigurationSection definition = configManager.getPersonalBlockDefinitionSection(pblockId);
                if (definition == null) continue;

                String shopMatName = definition.getString("shop_item_material", "ENDER_PEARL");
                Material mat = Material.matchMaterial(shopMatName);
                if (mat == null || mat == Material.AIR) mat = Material.ENDER_PEARL;

                ItemStack item = new ItemStack(mat);
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(ColorUtils.colorize(definition.getString("shop_item_name", "&f"+pblockId) + " &7(Personal)"));
                    List<String> lore = new ArrayList<>();
                    lore.add(ColorUtils.colorize("&bType: &fPersonal"));
                    lore.add("");

                    // Both endpoints are read under separate keys. Each gets a placed line with
                    // coordinates and world name, or a not-placed line when the location or its
                    // world is missing.
                    Location loc1 = playerDataManager.getPersonalLocation(player.getUniqueId(), pblockId, "set1_location");
                    if (loc1 != null && loc1.getWorld() != null) {
                        lore.add(ColorUtils.colorize("&aSet 1 Colocado: &7" + formatCoords(loc1) + " (" + loc1.getWorld().getName() + ")"));
                    } else { lore.add(ColorUtils.colorize("&cSet 1: No Colocado")); }

                    Location loc2 = playerDataManager.getPersonalLocation(player.getUniqueId(), pblockId, "set2_location");
                    if (loc2 != null && loc2.getWorld() != null) {
                        lore.add(ColorUtils.colorize("&aSet 2 Colocado: &7" + formatCoords(loc2) + " (" + loc2.getWorld().getName() + ")"));
                    } else { lore.add(ColorUtils.colorize("&cSet 2: No Colocado")); }

                    List<String> friends = playerDataManager.getPersonalFriends(player.getUniqueId(), pblockId);
                    if (friends != null && !friends.isEmpty()) {
                        lore.add("");
                        lore.add(ColorUtils.colorize("&dAmigos (" + friends.size() + "):"));
                        // Shows at most three friend names. Strings that are not valid UUIDs are
                        // skipped but still counted, so five entries with the second one invalid
                        // show two names and then "...y 2 más.". A friend with no known name
                        // appears as "UUID Corto".
                        int friendLimit = 3;
                        for(int f=0; f < Math.min(friends.size(), friendLimit); f++) {
                            try {
                                OfflinePlayer friend = Bukkit.getOfflinePlayer(UUID.fromString(friends.get(f)));
                                lore.add(ColorUtils.colorize("&7 - " + (friend.getName() != null ? friend.getName() : "UUID Corto")));
                            } catch (IllegalArgumentException ignored) {}
                        }
                        if (friends.size() > friendLimit) lore.add(ColorUtils.colorize("&7 ...y " + (friends.size() - friendLimit) + " más."));
                    }
                    meta.setLore(lore);
                    item.setItemMeta(meta);
                    itemsToShow.add(item);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error al obtener bloques personales para GUI MyBlocks de " + player.getName(), e);
        }

        // --- Rellenar el Inventario ---
        for (int i = 0; i < itemsToShow.size() && i < guiSize; i++) {
            // Each entry goes into the slot matching its list index when that slot is empty or
            // holds filler. The loop stops at guiSize, so entries beyond the menu size are not
            // shown.
            if (gui.getItem(i) == null || gui.getItem(i).isSimilar(placeholder)) {
                gui.setItem(i, itemsToShow.get(i));
            } else {
                int nextEmpty = -1;
                for(int j = i + 1; j < guiSize; j++) {
                    if (gui.getItem(j) == null || gui.getItem(j).isSimilar(placeholder)) {
                        nextEmpty = j;
                        break;
                    }
                }
                if (nextEmpty != -1) {
                    gui.setItem(nextEmpty, itemsToShow.get(i));
                    i = nextEmpty; // Continuar desde el nuevo slot usado
                } else {
                    break; // No quedan slots libres
                }
            }
        }
        player.openInventory(gui);
    }

    private String formatCoords(Location loc) {
        if (loc == null) return "N/A";
        // Rounds each axis to a whole number, e.g. x = 10.6 shows as 11; a null location yields
        // "N/A".
        return String.format("%.0f, %.0f, %.0f", loc.getX(), loc.getY(), loc.getZ());
    }

    private ItemStack createPlaceholderItem() {
        // Same filler rule as the other menus: an unknown or AIR material becomes gray stained
        // glass pane, named with a single space.
        Material fillMaterial = Material.matchMaterial(configManager.getFillItemMaterial());
        if (fillMaterial == null || fillMaterial == Material.AIR) {
            fillMaterial = Material.GRAY_STAINED_GLASS_PANE;
        }
        ItemStack fillItem = new ItemStack(fillMaterial);
        ItemMeta fillMeta = fillItem.getItemMeta();
        if (fillMeta != null) {
            fillMeta.setDisplayName(" ");
            fillItem.setItemMeta(fillMeta);
        }
        return fillItem;
    }
}
