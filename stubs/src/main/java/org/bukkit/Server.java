// Stand-in for the Minecraft server: one world, online players, the plugin manager with "Vault"
// (in-memory economy) and "PlaceholderAPI" entries, and one loaded plugin. Everything it shows
// goes through print.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
    private final File folder;
    private final Consumer<String> out;
    private final World world = new World("world");
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, String> seen = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private JavaPlugin plugin;

    /** The console: it has every permission. */
    public final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { print("[to console] " + message); }
        public boolean hasPermission(String permission) { return true; }
        public String getName() { return "console"; }
    };

    public Server(File folder, boolean withEconomy, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        // Each new Server replaces the static one, while Bukkit's setServer throws once a server
        // is already set.
        Bukkit.setServer(this);
        pluginManager.enablePlugin(() -> "Vault");
        pluginManager.enablePlugin(() -> "PlaceholderAPI");
        if (withEconomy) servicesManager.register(Economy.class, new Economy());
    }

    public JavaPlugin load(ClassLoader loader) throws Exception {
        plugin = JavaPlugin.load(this, loader);
        return plugin;
    }

    public void enable() { pluginManager.enablePlugin(plugin); }

    public void stop() { pluginManager.disablePlugin(plugin); }

    public JavaPlugin getPlugin() { return plugin; }

    public File getFolder() { return folder; }

    public void print(String line) { out.accept(ChatColor.stripColor(line)); }

    public PluginManager getPluginManager() { return pluginManager; }

    public ServicesManager getServicesManager() { return servicesManager; }

    /** A player joins in survival at world 0.5 64 0.5; one already online stays as it is. */
    public void join(String name) {
        online.computeIfAbsent(Player.uuidOf(name), uuid -> new Player(name, new Location(world, 0.5, 64, 0.5)));
        seen.put(Player.uuidOf(name), name);
    }

    public void quit(Player player) {
        player.closeInventory();
        online.remove(player.getUniqueId());
        player.setOnline(false);
    }

    public Player getPlayer(String name) {
        // Only the whole name matches, ignoring case, while Bukkit's getPlayer(String) also
        // accepts a name prefix when no exact match exists.
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Player getPlayer(UUID uuid) { return online.get(uuid); }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayer(name);
        return player != null ? player : getOfflinePlayer(Player.uuidOf(name));
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player player = getPlayer(uuid);
        return player != null ? player : new OfflinePlayer(uuid);
    }

    public String seenName(UUID uuid) { return seen.get(uuid); }

    /**
     * This is a copy taken now, while Bukkit's getOnlinePlayers gives a view that follows later
     * joins and quits.
     */
    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }

    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }

    public String permissionDefault(String node) {
        return plugin == null ? null : plugin.getDescription().getPermissionDefault(node);
    }
}
