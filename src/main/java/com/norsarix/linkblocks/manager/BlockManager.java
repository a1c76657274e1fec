/*
 * Builds tagged item stacks for configured global and personal link blocks, and reads those tags
 * back from items. Both create methods look up the block's config through ConfigManager, resolve a
 * material with a fallback, and set the display name and lore. They then store type, id and owner
 * strings in the item's persistent data container. The query methods read the same keys, so the
 * "global" and "personal" values and the key set must match across all of them. Public global
 * blocks are excluded on both sides: no item is made for them, and isLinkBlock rejects an item
 * carrying such an id.
 */
package com.norsarix.linkblocks.manager;

import com.norsarix.linkblocks.Main;
import com.norsarix.linkblocks.PluginKeys;
import com.norsarix.linkblocks.utils.ColorUtils;
import com.norsarix.linkblocks.utils.ConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class BlockManager {

    private final Main plugin;
    private final ConfigManager configManager;

    /**
     * The plugin must create its ConfigManager before this manager, because the constructor fails
     * right away when it is missing.
     */
    public BlockManager(Main plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
         if (this.configManager == null) {
             throw new IllegalStateException("ConfigManager no está inicializado para BlockManager");
         }
    }

    /**
     * Returns null for a public block, a missing config section or missing item meta, so callers
     * must check the result. A null owner gives an item with no owner tags or owner lore line.
     */
    public ItemStack createGlobalBlockItem(String blockName, Player owner) {
        if (configManager.isGlobalBlockPublic(blockName)) {
             plugin.getLogger().fine("Intento de crear item para el bloque global PÚBLICO '"+blockName+"'. Ignorando.");
            return null;
        }

        ConfigurationSection blockConfig = configManager.getGlobalBlockConfigSection(blockName);
        if (blockConfig == null) {
            plugin.getLogger().warning("Configuración no encontrada para bloque global: " + blockName);
            return null;
        }

        // An unknown material name or AIR falls back to STONE. For example, "item_material: AIR"
        // yields a stone item, since an AIR stack has no item meta to hold the tags.
        String materialName = blockConfig.getString("item_material", "STONE");
        Material material = Material.matchMaterial(materialName);
        if (material == null || material == Material.AIR) {
             plugin.getLogger().severe("Material inválido '" + materialName + "' para bloque global: " + blockName + ". Usando STONE.");
             material = Material.STONE;
        }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            plugin.getLogger().warning("No se pudo obtener ItemMeta para " + materialName + " (Bloque: " + blockName + ")");
            return null;
        }

        // When the config has no name, it defaults to "&c" plus the block id, colorized like each
        // lore line below.
        String displayName = ColorUtils.colorize(blockConfig.getString("name", "&c" + blockName));
        List<String> baseLore = blockConfig.getStringList("lore");
        if (baseLore == null) baseLore = new ArrayList<>();
        List<String> finalLore = baseLore.stream().map(ColorUtils::colorize).collect(Collectors.toList());

        meta.setDisplayName(displayName);

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // isLinkBlock, getLinkBlockType and getLinkBlockId read these two tags, so the "global"
        // literal must match the checks there.
        pdc.set(PluginKeys.LINKBLOCK_TYPE, PersistentDataType.STRING, "global");
        pdc.set(PluginKeys.LINKBLOCK_ID, PersistentDataType.STRING, blockName);

        if (owner != null) {
             UUID ownerUUID = owner.getUniqueId();
             String ownerName = owner.getName();
             pdc.set(PluginKeys.LINKBLOCK_OWNER_UUID, PersistentDataType.STRING, ownerUUID.toString());
             pdc.set(PluginKeys.LINKBLOCK_OWNER_NAME, PersistentDataType.STRING, ownerName);

             String ownerLoreLineFormat = configManager.getLoreFormatOwner();
             // A blank owner format turns the owner line off. A separator is added only when the
             // last lore line has text: ["A","B"] becomes ["A","B","","<owner line>"], while
             // ["A",""] only gets the owner line appended.
             if (!ownerLoreLineFormat.isBlank()) {
                 String ownerLoreLine = ownerLoreLineFormat.replace("%owner%", ownerName);
                 if (!finalLore.isEmpty() && !finalLore.get(finalLore.size()-1).trim().isEmpty()) {
                      finalLore.add("");
                 }
                 finalLore.add(ownerLoreLine);
             }
        } else {
             // An ownerless item ends up with neither owner key, so owner lookups on it find
             // nothing.
             pdc.remove(PluginKeys.LINKBLOCK_OWNER_UUID);
             pdc.remove(PluginKeys.LINKBLOCK_OWNER_NAME);
        }

        meta.setLore(finalLore);

        // getItemMeta returns a copy, so none of the name, lore or tag changes reach the item
        // until this call.
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Unlike global items, personal items need an owner. The name and lore come from
     * ConfigManager's getters and are not colorized here.
     */
    public ItemStack createPersonalBlockItem(String pblockId, String setType, Player owner) {
        if (owner == null) {
             plugin.getLogger().warning("Intento de crear bloque personal sin dueño especificado para ID: " + pblockId);
             return null;
        }

        ConfigurationSection definition = configManager.getPersonalBlockDefinitionSection(pblockId);
        if (definition == null) {
             plugin.getLogger().warning("Definición no encontrada para bloque personal: " + pblockId);
             return null;
        }

        String materialName = configManager.getPersonalBlockGivenMaterial(pblockId);
        Material material = Material.matchMaterial(materialName);
         // An unknown material name or AIR falls back to GOLD_BLOCK, for the same reason as in the
         // global case.
         if (material == null || material == Material.AIR) {
              plugin.getLogger().warning("Material inválido '" + materialName + "' para bloque personal " + pblockId + ". Usando GOLD_BLOCK.");
              material = Material.GOLD_BLOCK;
         }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
         if (meta == null) {
             plugin.getLogger().warning("No se pudo obtener ItemMeta para " + materialName + " (Bloque Personal: " + pblockId + ")");
             return null;
         }

        // "set1" selects the set1 name key and any other value selects set2. The raw setType
        // string is still stored in the tag below.
        String nameKey = setType.equals("set1") ? "given_item_name_set1" : "given_item_name_set2";
        String displayName = configManager.getPersonalBlockGivenItemName(pblockId, nameKey);
        List<String> baseLore = configManager.getPersonalBlockGivenItemLore(pblockId);
         if (baseLore == null) baseLore = new ArrayList<>();
        // The lore is copied into a new list, so appending the owner line does not change the list
        // ConfigManager returned.
        List<String> finalLore = new ArrayList<>(baseLore);

        meta.setDisplayName(displayName);

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        UUID ownerUUID = owner.getUniqueId();
        String ownerName = owner.getName();

        pdc.set(PluginKeys.LINKBLOCK_OWNER_UUID, PersistentDataType.STRING, ownerUUID.toString());
        pdc.set(PluginKeys.LINKBLOCK_OWNER_NAME, PersistentDataType.STRING, ownerName);

        String ownerLoreLineFormat = configManager.getLoreFormatOwner();
         if (!ownerLoreLineFormat.isBlank()) {
             String ownerLoreLine = ownerLoreLineFormat.replace("%owner%", ownerName);
             if (!finalLore.isEmpty() && !finalLore.get(finalLore.size()-1).trim().isEmpty()) {
                  finalLore.add("");
             }
             finalLore.add(ownerLoreLine);
         }

        meta.setLore(finalLore);

        pdc.set(PluginKeys.LINKBLOCK_TYPE, PersistentDataType.STRING, "personal");
        pdc.set(PluginKeys.LINKBLOCK_ID, PersistentDataType.STRING, pblockId);
        // Only personal items get a set type tag, and getPersonalSetType reads it back.
        pdc.set(PluginKeys.PERSONAL_SET_TYPE, PersistentDataType.STRING, setType);

        item.setItemMeta(meta);
        return item;
    }

    /**
     * True for items tagged "personal", or tagged "global" with an id that is not configured
     * public right now. Publicity is checked at call time, so a global item stops counting once
     * its id is made public. Any other type value gives false.
     */
    public boolean isLinkBlock(ItemStack item) {
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.getPersistentDataContainer().has(PluginKeys.LINKBLOCK_TYPE, PersistentDataType.STRING)) {
            return false;
        }

        String type = meta.getPersistentDataContainer().get(PluginKeys.LINKBLOCK_TYPE, PersistentDataType.STRING);
         if ("global".equals(type)) {
             String id = meta.getPersistentDataContainer().get(PluginKeys.LINKBLOCK_ID, PersistentDataType.STRING);
             return id != null && !configManager.isGlobalBlockPublic(id);
         }
        return "personal".equals(type);
    }

    /**
     * Returns the raw type tag, with none of isLinkBlock's publicity check. It is null when the
     * item has no meta or no tag.
     */
    public String getLinkBlockType(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        return meta != null ? meta.getPersistentDataContainer().get(PluginKeys.LINKBLOCK_TYPE, PersistentDataType.STRING) : null;
    }

    public String getLinkBlockId(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        return meta != null ? meta.getPersistentDataContainer().get(PluginKeys.LINKBLOCK_ID, PersistentDataType.STRING) : null;
    }

     /**
      * Returns null unless the type tag is "personal", so a set type tag on any other item is
      * ignored.
      */
     public String getPersonalSetType(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
         ItemMeta meta = item.getItemMeta();
          if (meta == null) return null;
         String type = meta.getPersistentDataContainer().get(PluginKeys.LINKBLOCK_TYPE, PersistentDataType.STRING);
         if (!"personal".equals(type)) return null;
         return meta.getPersistentDataContainer().get(PluginKeys.PERSONAL_SET_TYPE, PersistentDataType.STRING);
    }
}
