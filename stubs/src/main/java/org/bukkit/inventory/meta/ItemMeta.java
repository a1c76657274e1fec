// Stand-in for Bukkit's ItemMeta: name, lore, enchantments, flags and persistent data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta {
    private String displayName;
    private List<String> lore;
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private final Set<ItemFlag> flags = new LinkedHashSet<>();
    private PersistentDataContainer data = new PersistentDataContainer();

    public void setDisplayName(String name) { displayName = name; }

    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

    public void setLore(List<String> lines) { lore = lines == null ? null : new ArrayList<>(lines); }

    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The restriction flag is ignored and any level is stored, where Bukkit, given false,
        // refuses a level above the enchantment's maximum and returns false.
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(List.of(itemFlags)); }

    public boolean hasItemFlag(ItemFlag flag) { return flags.contains(flag); }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public ItemMeta copy() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.setLore(lore);
        copy.enchants.putAll(enchants);
        copy.flags.addAll(flags);
        copy.data = new PersistentDataContainer(data.toMap());
        return copy;
    }

    public boolean isEmpty() { return equals(new ItemMeta()); }

    /** The fields that are set, as ItemStack.serialize writes them. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) map.put("display-name", displayName);
        if (lore != null) map.put("lore", new ArrayList<>(lore));
        Map<String, Object> levels = new LinkedHashMap<>();
        enchants.forEach((e, level) -> levels.put(e.name(), level));
        if (!levels.isEmpty()) map.put("enchants", levels);
        // Stored under "flags" and "data", where Bukkit's serialized meta uses the keys ItemFlags
        // and PublicBukkitValues.
        if (!flags.isEmpty()) map.put("flags", flags.stream().map(Enum::name).toList());
        if (!data.toMap().isEmpty()) map.put("data", data.toMap());
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemMeta deserialize(Map<String, Object> map) {
        ItemMeta meta = new ItemMeta();
        meta.displayName = (String) map.get("display-name");
        meta.setLore((List<String>) map.get("lore"));
        if (map.get("enchants") instanceof Map<?, ?> levels)
            levels.forEach((e, level) -> meta.enchants.put(Enchantment.valueOf(e.toString()), ((Number) level).intValue()));
        if (map.get("flags") instanceof List<?> names) names.forEach(f -> meta.flags.add(ItemFlag.valueOf(f.toString())));
        if (map.get("data") instanceof Map<?, ?> values) meta.data = new PersistentDataContainer((Map<String, Object>) values);
        return meta;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && flags.equals(m.flags) && data.equals(m.data);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, enchants, flags, data); }

    @Override
    public String toString() {
        return "\"" + (displayName == null ? "" : displayName) + "\" " + (lore == null ? "[]" : "[" + String.join(" | ", lore) + "]") + " " + data;
    }
}
