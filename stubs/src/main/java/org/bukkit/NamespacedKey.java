// Stand-in for Bukkit's NamespacedKey: "plugin:key", the plugin's name lower-cased.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String id;

    public NamespacedKey(Plugin plugin, String key) {
        // Unlike Bukkit, there is no character check, so an invalid key never throws.
        this.id = plugin.getName().toLowerCase(Locale.ROOT) + ":" + key.toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean equals(Object o) { return o instanceof NamespacedKey k && k.id.equals(id); }

    @Override
    public int hashCode() { return id.hashCode(); }

    @Override
    public String toString() { return id; }
}
