// Stand-in for Bukkit's Plugin type: a named plugin entry.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
