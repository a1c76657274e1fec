/*
 * Stores link-block items that players lost in lost-blocks.yml under blocks.<index>, each entry
 * holding the owner UUID and the serialized item. A next_index counter only grows, so a removed
 * entry's index is not handed out again. The constructor creates the data folder and loads or
 * creates the file. addLostBlock and removeLostBlock change the in-memory YAML and save it at
 * once, while getLostBlocks rereads the file and rebuilds the items. Each rebuilt item is tagged
 * with its index, owner and recovery cost and shows them in its lore, so recovery code can read
 * the index back and pass it to removeLostBlock.
 */
package com.norsarix.linkblocks.manager;

import com.norsarix.linkblocks.Main;
import com.norsarix.linkblocks.PluginKeys;
import com.norsarix.linkblocks.utils.ColorUtils;
import com.norsarix.linkblocks.utils.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class LostBlocksManager {

    private final Main plugin;
    private final File lostBlocksFile;
    /**
     * loadLostBlocks and getLostBlocks replace this object. It is the working copy that
     * saveLostBlocks writes out.
     */
    private FileConfiguration lostBlocksConfig;
    /**
     * The next index to hand out. It is copied into next_index on every save.
     */
    private int nextIndex = 0;
    private final ConfigManager configManager;

    /**
     * Needs ConfigManager to exist already, and loads or creates the file right away.
     */
    public LostBlocksManager(Main plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
         if (this.configManager == null) {
             throw new IllegalStateException("ConfigManager no está inicializado para LostBlocksManager");
         }
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        this.lostBlocksFile = new File(plugin.getDataFolder(), "lost-blocks.yml");
        loadLostBlocks();
    }

    /**
     * On first run it writes a file with a header, next_index 0 and an empty blocks section. If
     * creation throws, an empty in-memory configuration is used, so the other methods still have a
     * config to work on.
     */
    public void loadLostBlocks() {
        if (!lostBlocksFile.exists()) {
            try {
                if (!lostBlocksFile.getParentFile().exists()) {
                    lostBlocksFile.getParentFile().mkdirs();
                }
                lostBlocksFile.createNewFile();
                lostBlocksConfig = YamlConfiguration.loadConfiguration(lostBlocksFile);
                lostBlocksConfig.options().header("Archivo para almacenar bloques perdidos de LinkBlocks\nNO EDITAR MANUALMENTE A MENOS QUE SEPAS LO QUE HACES.");
                lostBlocksConfig.set("next_index", 0);
                lostBlocksConfig.createSection("blocks");
                lostBlocksConfig.save(lostBlocksFile);
                plugin.getLogger().info("Creado archivo lost-blocks.yml.");
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "No se pudo crear lost-blocks.yml", e);
                lostBlocksConfig = new YamlConfiguration();
            }
        } else {
            lostBlocksConfig = YamlConfiguration.loadConfiguration(lostBlocksFile);
        }
        // A missing next_index key starts the counter at 0.
        nextIndex = lostBlocksConfig.getInt("next_index", 0);
        plugin.getLogger().fine("lost-blocks.yml cargado. Próximo índice: " + nextIndex);
    }

    /**
     * Copies the counter into the config just before writing, so the counter on disk matches
     * memory after every add or remove.
     */
    private synchronized void saveLostBlocks() {
        try {
             if (lostBlocksConfig == null) {
                  plugin.getLogger().severe("¡Intento de guardar lostBlocksConfig cuando es nulo!");
                  return;
             }
            lostBlocksConfig.set("next_index", nextIndex);
            lostBlocksConfig.save(lostBlocksFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "No se pudo guardar lost-blocks.yml", e);
        }
    }

    /**
     * Null or AIR items and a null owner are logged and dropped, and items tagged as a public
     * global block are skipped. An item without meta is stored without the public check.
     */
    public synchronized void addLostBlock(ItemStack item, UUID ownerUUID) {
        if (item == null || item.getType() == Material.AIR || ownerUUID == null) {
             plugin.getLogger().warning("Intento de añadir un bloque perdido inválido (item nulo o dueño nulo).");
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if(meta != null) {
             String type = meta.getPersistentDataContainer().get(PluginKeys.LINKBLOCK_TYPE, PersistentDataType.STRING);
             String id = meta.getPersistentDataContainer().get(PluginKeys.LINKBLOCK_ID, PersistentDataType.STRING);
             if ("global".equals(type) && id != null && configManager.isGlobalBlockPublic(id)) {
                 plugin.getLogger().fine("Intento de añadir bloque PÚBLICO '"+id+"' a lostblocks. Ignorando.");
                 return;
             }
        }

        // Post-increment: with nextIndex 0 the entry goes to blocks.0 and the counter becomes 1,
        // and the save below persists both.
        int currentIndex = nextIndex++;
        String path = "blocks." + currentIndex;

        lostBlocksConfig.set(path + ".owner", ownerUUID.toString());
        // Stores the map from item.serialize(). getLostBlocks reads it back as a section and
        // passes its values to ItemStack.deserialize.
        lostBlocksConfig.set(path + ".item", item.serialize());

        saveLostBlocks();
        plugin.getLogger().info("Bloque perdido (Índice: " + currentIndex + ", Tipo: " + item.getType() + ") añadido para " + ownerUUID);
    }

    /**
     * Rereads the file on every call and returns new ItemStack objects. An entry that fails any
     * check is logged and skipped without stopping the rest of the list.
     */
    public List<ItemStack> getLostBlocks() {
        if (!lostBlocksFile.exists()) {
             loadLostBlocks();
        } else {
            lostBlocksConfig = YamlConfiguration.loadConfiguration(lostBlocksFile);
        }
         if(lostBlocksConfig == null) {
              plugin.getLogger().severe("¡Fallo crítico al cargar lostBlocksConfig en getLostBlocks!");
              return Collections.emptyList();
         }
         // Keeps the current counter when the reloaded file has no next_index key.
         nextIndex = lostBlocksConfig.getInt("next_index", nextIndex);

        ConfigurationSection blocksSection = lostBlocksConfig.getConfigurationSection("blocks");
        // A missing blocks section is recreated and saved, and the result is an empty list.
        if (blocksSection == null) {
             plugin.getLogger().warning("Sección 'blocks' no encontrada en lost-blocks.yml (después de recargar). Creándola si es necesario.");
             lostBlocksConfig.createSection("blocks");
             saveLostBlocks();
            return Collections.emptyList();
        }

        List<ItemStack> lostItems = new ArrayList<>();
        // The keys are copied into a HashSet, so the returned list is in no set order, not sorted
        // by index.
        Set<String> keys = new HashSet<>(blocksSection.getKeys(false));

        for (String key : keys) {
            int index = -1;
            try {
                 // A non-numeric key throws NumberFormatException, which the outer handler logs
                 // before skipping that entry.
                 index = Integer.parseInt(key);

                ConfigurationSection itemSection = blocksSection.getConfigurationSection(key);
                 if (itemSection == null) {
                     plugin.getLogger().warning("Sección inválida para índice " + key + " en lost-blocks.yml. Saltando.");
                     continue;
                 }

                String ownerUUIDString = itemSection.getString("owner");
                ConfigurationSection itemDataSection = itemSection.getConfigurationSection("item");
                Map<String, Object> serializedItemMap = null;

                if (itemDataSection != null) {
                    serializedItemMap = itemDataSection.getValues(false);
                } else {
                    plugin.getLogger().warning("Sección 'item' faltante o inválida para índice " + key);
                }

                // An entry needs both an owner string and non-empty item data.
                if (ownerUUIDString == null || serializedItemMap == null || serializedItemMap.isEmpty()) {
                    if (ownerUUIDString == null) plugin.getLogger().warning("UUID de dueño faltante para bloque perdido (Índice: " + key + ")");
                    if (serializedItemMap == null || serializedItemMap.isEmpty()) plugin.getLogger().warning("Mapa de item serializado vacío o nulo para bloque perdido (Índice: " + key + ")");
                    continue;
                }

                try {
                    ItemStack item = ItemStack.deserialize(serializedItemMap);
                    if (item == null || item.getType() == Material.AIR) {
                         plugin.getLogger().warning("Error al deserializar item (nulo o AIR) - Índice: " + key);
                         continue;
                    }

                    ItemMeta meta = item.getItemMeta();
                    if (meta != null) {
                        PersistentDataContainer pdc = meta.getPersistentDataContainer();
                        // These tags let recovery code map a shown item back to its file entry and
                        // owner. They are set only on the returned copies, never written to the
                        // file.
                        pdc.set(PluginKeys.LOSTBLOCK_INDEX, PersistentDataType.INTEGER, index);
                        pdc.set(PluginKeys.LOSTBLOCK_OWNER_UUID, PersistentDataType.STRING, ownerUUIDString);

                        // Lógica de Costo Específico
                        String itemType = pdc.get(PluginKeys.LINKBLOCK_TYPE, PersistentDataType.STRING);
                        String itemId = pdc.get(PluginKeys.LINKBLOCK_ID, PersistentDataType.STRING);
                        // The cost starts at the default. It is replaced by the per-block cost for
                        // non-public global ids and for personal ids, and an unknown type keeps
                        // the default.
                        double specificCost = configManager.getDefaultRecoveryCost();

                        if (itemId != null && itemType != null) {
                             if ("global".equals(itemType)) {
                                 if (!configManager.isGlobalBlockPublic(itemId)) {
                                     specificCost = configManager.getGlobalBlockRecoveryCost(itemId);
                                 } else {
                                     plugin.getLogger().warning("Bloque público '" + itemId + "' encontrado en lostblocks? Usando costo default.");
                                 }
                             } else if ("personal".equals(itemType)) {
                                 specificCost = configManager.getPersonalBlockRecoveryCost(itemId);
                             }
                        } else {
                            plugin.getLogger().warning("Item perdido (Índice " + key + ") no tiene NBT de tipo/ID para costo específico. Usando default: " + specificCost);
                        }
                        pdc.set(PluginKeys.LOSTBLOCK_RECOVERY_COST, PersistentDataType.DOUBLE, specificCost);
                        // Fin Lógica de Costo Específico

                        // Actualizar Lore
                        List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                        // Lines are compared after their colors are stripped, so an item that
                        // passes through here again ends up with one set of loss lines instead of
                        // duplicates.
                        lore.removeIf(line -> ColorUtils.stripColor(line).startsWith("Perdido por:") || ColorUtils.stripColor(line).startsWith("Costo recuperación:"));
                        // Also drops every empty line, such as the separator added before the
                        // owner line at creation. One blank line is then added back before the
                        // loss lines.
                        lore.removeIf(String::isEmpty);

                        lore.add("");
                        // A malformed owner string makes UUID.fromString throw, and the inner
                        // catch then skips only this entry.
                        OfflinePlayer owner = Bukkit.getOfflinePlayer(UUID.fromString(ownerUUIDString));
                         // An unknown player name falls back to "UUID:..." plus the UUID string's
                         // last six characters, for example "UUID:...a1b2c3".
                         String ownerName = owner.getName() != null ? owner.getName() : "UUID:..." + ownerUUIDString.substring(ownerUUIDString.length()-6);
                        lore.add(ColorUtils.colorize("&cPerdido por: &7" + ownerName));
                        // Shows the cost with two decimals in the default locale, for example 250
                        // shows as "250.00".
                        lore.add(ColorUtils.colorize("&eCosto recuperación: &6" + String.format("%.2f", specificCost)));
                        // Fin Lore

                        meta.setLore(lore);
                        item.setItemMeta(meta);
                    } else {
                         plugin.getLogger().warning("Item deserializado no tenía ItemMeta? (Índice: "+key+", Tipo: "+item.getType()+")");
                    }
                    // An item without meta is still returned, but with no tags or loss lore.
                    lostItems.add(item);
                } catch (Exception deserializeEx) {
                     // A failure while rebuilding or tagging an entry skips that entry only.
                     plugin.getLogger().warning("Excepción al deserializar ItemStack (Índice: " + key + "): " + deserializeEx.getMessage());
                }
            } catch (NumberFormatException nfe) {
                plugin.getLogger().warning("Clave inválida (no numérica) encontrada en la sección 'blocks' de lost-blocks.yml: '" + key + "'. Saltando.");
            } catch (Exception e) {
                // Reports the parsed index when there is one, and otherwise the raw key.
                plugin.getLogger().log(Level.SEVERE, "Error inesperado procesando bloque perdido (Índice: " + (index != -1 ? index : key) + ")", e);
            }
        }
        return lostItems;
    }

    /**
     * Deletes one entry and saves at once. It returns false when the index is absent, and leaves
     * nextIndex unchanged, so the index is not reused.
     */
    public synchronized boolean removeLostBlock(int index) {
        String path = "blocks." + index;
         if(lostBlocksConfig == null) {
             loadLostBlocks();
             if(lostBlocksConfig == null) {
                  plugin.getLogger().severe("¡No se puede eliminar bloque perdido, lostBlocksConfig es nulo!");
                  return false;
             }
         }
        if (lostBlocksConfig.contains(path)) {
            // Setting a path to null removes that key from a Bukkit configuration.
            lostBlocksConfig.set(path, null);
            saveLostBlocks();
            plugin.getLogger().info("Bloque perdido (Índice: " + index + ") eliminado de lost-blocks.yml.");
            return true;
        } else {
            plugin.getLogger().warning("Intento de eliminar bloque perdido inexistente (Índice: " + index + ")");
            return false;
        }
    }
}
