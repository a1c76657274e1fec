// Stand-in for a Bukkit player: position, inventory, permissions and what it is sent.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player extends OfflinePlayer implements CommandSender {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op;
    private boolean online = true;
    private InventoryView view;
    private ItemStack cursor;

    public Player(String name, Location location) {
        super(uuidOf(name));
        this.name = name;
        this.location = location;
    }

    /** The offline-mode UUID, so a name keeps its data across restarts. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() { return name; }

    @Override
    public boolean isOnline() { return online; }

    public void setOnline(boolean online) { this.online = online; }

    @Override
    public Player getPlayer() { return online ? this : null; }

    public Location getLocation() { return location.clone(); }

    /** Moves the player without firing an event, as the server does once a move event passed. */
    public void setLocation(Location location) { this.location = location; }

    public World getWorld() { return location.getWorld(); }

    /**
     * Always succeeds and fires no event here; Bukkit fires PlayerTeleportEvent, and a cancelled
     * one makes this return false.
     */
    public boolean teleport(Location destination) {
        location = destination.clone();
        Bukkit.getServer().print("[teleport] " + name + " -> " + location);
        return true;
    }

    public PlayerInventory getInventory() { return inventory; }

    public GameMode getGameMode() { return gameMode; }

    public void setGameMode(GameMode mode) { gameMode = mode; }

    public void setOp(boolean value) { op = value; }

    public void setPermission(String node, boolean value) { permissions.put(node, value); }

    /** Grants first; then plugin.yml's default for the node; an undeclared node is the operators'. */
    @Override
    public boolean hasPermission(String node) {
        Boolean granted = permissions.get(node);
        if (granted != null) return granted;
        String def = Bukkit.getServer().permissionDefault(node);
        // A "not op" default counts as false here; Bukkit grants it to non-operators.
        return def == null || def.equals("op") ? op : def.equals("true");
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[to " + name + "] " + message);
    }

    public InventoryView openInventory(Inventory top) {
        view = new InventoryView(top);
        return view;
    }

    public InventoryView getOpenInventory() { return view; }

    /** Closes the open view; what the cursor held goes back to the inventory. */
    public void closeInventory() {
        view = null;
        if (cursor != null) inventory.addItem(cursor).values().forEach(rest -> getWorld().dropItemNaturally(getLocation(), rest));
        cursor = null;
    }

    /** The stand-in has no client to resend to: it prints the inventory as the client would now show it. */
    public void updateInventory() {
        Bukkit.getServer().print("[inventory] " + name + " " + java.util.Arrays.stream(inventory.getContents()).filter(java.util.Objects::nonNull).toList());
    }

    public ItemStack getItemOnCursor() { return cursor; }

    public void setItemOnCursor(ItemStack item) { cursor = item; }
}
