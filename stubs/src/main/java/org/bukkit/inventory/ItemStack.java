// Stand-in for Bukkit's ItemStack: type, amount and a meta made on demand; serialises to plain maps.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    /** A copy of the meta, or null for AIR. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        return meta == null ? new ItemMeta() : meta.copy();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.copy();
        // Always true here, even for AIR, where Bukkit refuses a meta that does not apply to the
        // material and returns false.
        return true;
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type
                && Objects.equals(hasItemMeta() ? meta : null, other.hasItemMeta() ? other.meta : null);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        // Written even when 1, which Bukkit's serialize leaves out; a missing amount still reads
        // back as 1 in deserialize.
        map.put("amount", amount);
        if (hasItemMeta()) map.put("meta", meta.serialize());
        return map;
    }

    /** Takes the map serialize wrote, also as sections read back from a YAML file. */
    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack item = new ItemStack(Material.valueOf((String) map.get("type")), ((Number) map.getOrDefault("amount", 1)).intValue());
        if (map.get("meta") != null) item.setItemMeta(ItemMeta.deserialize(plain(map.get("meta"))));
        return item;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> plain(Object value) {
        if (!(value instanceof ConfigurationSection section)) return (Map<String, Object>) value;
        Map<String, Object> map = new LinkedHashMap<>();
        section.getValues(false).forEach((k, v) -> map.put(k, v instanceof ConfigurationSection ? plain(v) : v));
        return map;
    }

    @Override
    public String toString() {
        return type + " x" + amount + (hasItemMeta() ? " " + meta : "");
    }
}
