// Stand-in for Bukkit's PluginDescriptionFile: plugin.yml read as plain YAML.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream in) {
        // Unchecked here; Bukkit rejects a file without name, version or main.
        this.yaml = new Yaml().load(in);
    }

    public String getName() { return (String) yaml.get("name"); }

    public String getVersion() { return String.valueOf(yaml.get("version")); }

    public String getMain() { return (String) yaml.get("main"); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) yaml.getOrDefault("commands", Map.of());
    }

    /** The node's declared default ("true", "false", "op"), or null when plugin.yml does not declare it. */
    public String getPermissionDefault(String node) {
        Object permissions = yaml.get("permissions");
        Object declared = permissions instanceof Map<?, ?> p ? p.get(node) : null;
        return declared instanceof Map<?, ?> d ? String.valueOf(d.get("default")) : null;
    }
}
