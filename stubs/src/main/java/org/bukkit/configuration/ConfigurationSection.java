// Stand-in for Bukkit's ConfigurationSection: dotted paths over nested sections, with the root's
// attached defaults consulted for missing paths before a getter's own default.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;
    protected ConfigurationSection defaults;

    protected ConfigurationSection() {
        this.root = this;
        this.path = "";
    }

    private ConfigurationSection(ConfigurationSection root, String path) {
        this.root = root;
        this.path = path;
    }

    private Object own(String p) {
        int dot = p.indexOf('.');
        if (dot < 0) return map.get(p);
        return map.get(p.substring(0, dot)) instanceof ConfigurationSection s ? s.own(p.substring(dot + 1)) : null;
    }

    /**
     * Every getter goes through this, so attached defaults are consulted even when a getter passes
     * its own def. Bukkit's getters with an explicit def skip the attached defaults and return
     * def.
     */
    private Object value(String p) {
        Object v = own(p);
        if (v == null && root.defaults != null) v = root.defaults.own(path.isEmpty() ? p : path + "." + p);
        return v;
    }

    public String getString(String p) { return getString(p, null); }

    public String getString(String p, String def) {
        Object v = value(p);
        return v != null ? v.toString() : def;
    }

    public int getInt(String p, int def) { return value(p) instanceof Number n ? n.intValue() : def; }

    public double getDouble(String p, double def) { return value(p) instanceof Number n ? n.doubleValue() : def; }

    public boolean getBoolean(String p, boolean def) { return value(p) instanceof Boolean b ? b : def; }

    public List<String> getStringList(String p) {
        List<String> list = new ArrayList<>();
        if (value(p) instanceof List<?> l) for (Object o : l) if (o != null) list.add(o.toString());
        return list;
    }

    public ConfigurationSection getConfigurationSection(String p) {
        return value(p) instanceof ConfigurationSection s ? s : null;
    }

    public boolean isConfigurationSection(String p) { return value(p) instanceof ConfigurationSection; }

    public boolean isList(String p) { return value(p) instanceof List; }

    public boolean contains(String p) { return value(p) != null; }

    /**
     * The deep flag is ignored, giving only this section's own keys, while Bukkit with deep true
     * also lists every nested path, such as a.b.
     */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(map.keySet()); }

    /**
     * Deep is ignored here too, so nested entries stay as sections, while Bukkit with deep true
     * also lists each nested path.
     */
    public Map<String, Object> getValues(boolean deep) { return new LinkedHashMap<>(map); }

    /** Sets a value; null removes it and a Map becomes a section. */
    public void set(String p, Object value) {
        int dot = p.indexOf('.');
        if (dot >= 0) {
            Object child = map.get(p.substring(0, dot));
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) return;
                child = createSection(p.substring(0, dot));
            }
            ((ConfigurationSection) child).set(p.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(p);
        } else if (value instanceof Map<?, ?> m) {
            ConfigurationSection s = createSection(p);
            m.forEach((k, v) -> s.set(k.toString(), v));
        } else {
            map.put(p, value);
        }
    }

    public ConfigurationSection createSection(String p) {
        if (p.indexOf('.') >= 0) {
            set(p, Map.of());
            return (ConfigurationSection) own(p);
        }
        ConfigurationSection s = new ConfigurationSection(root, path.isEmpty() ? p : path + "." + p);
        map.put(p, s);
        return s;
    }

    /** Plain nested maps, as YAML writes them. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return out;
    }

    /** Copies every key of the given section that this one lacks. */
    protected void addMissing(ConfigurationSection from) {
        from.map.forEach((k, v) -> {
            Object mine = map.get(k);
            if (mine == null) set(k, v instanceof ConfigurationSection s ? s.toMap() : v);
            else if (mine instanceof ConfigurationSection a && v instanceof ConfigurationSection b) a.addMissing(b);
        });
    }
}
