// Stand-in server's console start: loads the plugin jar given, enables it, then runs one action a
// line from standard input until "stop" or the end of input (see the README for the actions).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;

public final class Console {
    private Console() {}

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.out.println("usage: java -jar <stand-in server jar> <plugin jar>");
            return;
        }
        Server server = new Server(new File("."), true, System.out::println);
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Console.class.getClassLoader()));
        server.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        do {
            line = in.readLine();
            if (line != null && !line.isBlank()) run(server, line);
        } while (line != null && !line.trim().equals("stop"));
        if (line == null) server.stop();
    }

    /** Runs one console action, echoed as "> line". */
    public static void run(Server server, String line) {
        server.print("> " + line);
        String[] w = line.trim().split("\\s+");
        String[] parts = line.stripLeading().split(" ", 3);
        String rest = parts.length > 2 ? parts[2] : "";
        try {
            switch (w[0]) {
                case "stop" -> server.stop();
                case "wait" -> Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
                case "join" -> server.join(w[1]);
                default -> {
                    Player p = server.getPlayer(w[1]);
                    if (w[0].equals("cmd") && w[1].equals("console")) command(server, server.console, rest, false);
                    else if (p == null) server.print("[console] " + w[1] + " is not online");
                    else act(server, p, w, rest);
                }
            }
        } catch (Exception e) {
            server.print("[console] " + line + ": " + e);
        }
    }

    private static void act(Server server, Player p, String[] w, String rest) {
        PlayerInventory inv = p.getInventory();
        switch (w[0]) {
            case "perm" -> {
                boolean value = w.length < 4 || Boolean.parseBoolean(w[3]);
                if (w[2].equals("op")) p.setOp(value);
                else p.setPermission(w[2], value);
            }
            case "money" -> {
                Economy economy = server.getServicesManager().getRegistration(Economy.class).getProvider();
                if (w.length > 2) {
                    economy.withdrawPlayer(p, economy.getBalance(p));
                    economy.depositPlayer(p, Double.parseDouble(w[2]));
                }
                server.print("[money] " + p.getName() + " " + economy.getBalance(p));
            }
            case "item" -> inv.addItem(new ItemStack(Material.valueOf(w[2].toUpperCase()), w.length > 3 ? Integer.parseInt(w[3]) : 1))
                    .values().forEach(left -> server.print("[console] no room for " + left));
            case "hold" -> inv.setHeldItemSlot(Integer.parseInt(w[2]));
            case "cmd" -> command(server, p, rest, false);
            case "tab" -> command(server, p, rest, true);
            case "place" -> place(server, p, block(p, w));
            case "break" -> breakBlock(server, p, block(p, w));
            case "move" -> {
                Location from = p.getLocation();
                Location to = new Location(from.getWorld(), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), from.getYaw(), from.getPitch());
                PlayerMoveEvent event = call(server, new PlayerMoveEvent(p, from, to));
                // The player goes to the typed destination. A Bukkit listener could change the
                // destination with setTo, and that change is not read back here.
                if (!event.isCancelled() && p.getLocation().equals(from)) p.setLocation(to);
            }
            case "open" -> {
                if (block(p, w).getState() instanceof InventoryHolder holder) p.openInventory(holder.getInventory());
                else server.print("[console] not a container");
            }
            case "click" -> click(server, p, Integer.parseInt(w[2]), w.length > 3 ? w[3] : "", w.length > 4 ? Integer.parseInt(w[4]) : 0);
            case "view" -> {
                InventoryView view = p.getOpenInventory();
                server.print("[view] " + (view == null ? "none" : view.getTitle()) + (p.getItemOnCursor() != null ? " cursor: " + p.getItemOnCursor() : ""));
                if (view != null) printSlots(server, view.getTopInventory());
            }
            case "inv" -> {
                server.print("[inv] " + p.getName() + " holds slot " + inv.getHeldItemSlot());
                printSlots(server, inv);
            }
            case "gamemode" -> p.setGameMode(GameMode.valueOf(w[2].toUpperCase()));
            case "die" -> {
                List<ItemStack> drops = new ArrayList<>();
                for (ItemStack item : inv.getContents()) if (item != null) drops.add(item.clone());
                call(server, new PlayerDeathEvent(p, drops));
                for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, null);
                drops.forEach(item -> p.getWorld().dropItemNaturally(p.getLocation(), item));
            }
            case "drop" -> {
                ItemStack held = inv.getItem(inv.getHeldItemSlot());
                if (held == null || call(server, new PlayerDropItemEvent(p, new Item(held.clone()))).isCancelled()) return;
                inv.setItem(inv.getHeldItemSlot(), null);
                p.getWorld().dropItemNaturally(p.getLocation(), held);
            }
            case "quit" -> {
                call(server, new PlayerQuitEvent(p));
                server.quit(p);
            }
            default -> server.print("[console] unknown action: " + w[0]);
        }
    }

    private static <E extends Event> E call(Server server, E event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    private static Block block(Player p, String[] w) {
        return p.getWorld().getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
    }

    /** Runs a command line ("lbs create home") or prints its tab completions. */
    private static void command(Server server, CommandSender sender, String text, boolean tab) {
        String[] parts = text.split(" ", -1);
        JavaPlugin plugin = server.getPlugin();
        PluginCommand command = null;
        if (server.getPluginManager().isPluginEnabled(plugin.getName())) {
            for (String name : plugin.getDescription().getCommands().keySet()) {
                PluginCommand c = plugin.getCommand(name);
                if (name.equalsIgnoreCase(parts[0]) || c.getAliases().stream().anyMatch(parts[0]::equalsIgnoreCase)) command = c;
            }
        }
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command: " + parts[0]);
            return;
        }
        // The executor's boolean result is ignored, while Bukkit sends the command's usage message
        // when onCommand returns false.
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        // As on the server, a completion always has an argument being typed, maybe empty
        if (tab) server.print("[tab] " + String.join(", ", command.getTabCompleter().onTabComplete(sender, command, parts[0], args.length == 0 ? new String[] {""} : args)));
        else command.getExecutor().onCommand(sender, command, parts[0], args);
    }

    private static void place(Server server, Player p, Block block) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.getType() == Material.AIR || block.getType() != Material.AIR) {
            server.print("[place] nothing to place there");
        } else if (call(server, new BlockPlaceEvent(block, hand, p)).isCancelled()) {
            server.print("[place] cancelled");
        } else {
            block.setType(hand.getType());
            // The held stack shrinks by one even in creative mode, where a real server leaves it
            // whole.
            hand.setAmount(hand.getAmount() - 1);
            if (hand.getAmount() == 0) p.getInventory().setItem(p.getInventory().getHeldItemSlot(), null);
            server.print("[place] " + block.getType() + " at " + block.getLocation());
        }
    }

    private static void breakBlock(Server server, Player p, Block block) {
        if (block.getType() == Material.AIR) {
            server.print("[break] nothing there");
            return;
        }
        BlockBreakEvent event = call(server, new BlockBreakEvent(block, p));
        if (event.isCancelled()) {
            server.print("[break] cancelled");
            return;
        }
        Location at = block.getLocation();
        if (block.getState() instanceof InventoryHolder holder)
            for (ItemStack item : (holder instanceof Chest chest ? chest.getBlockInventory() : holder.getInventory()).getContents()) if (item != null) p.getWorld().dropItemNaturally(at, item);
        // The drop is always one item of the block's own type, while a real server uses the
        // block's loot, such as cobblestone for stone.
        if (event.isDropItems() && p.getGameMode() != GameMode.CREATIVE) p.getWorld().dropItemNaturally(at, new ItemStack(block.getType()));
        block.setType(Material.AIR);
        server.print("[break] " + at);
    }

    /**
     * Top slots first, then the player's 36; "shift", "double" (collect to the cursor) or "key N" (swap with
     * hotbar slot N); the move is done unless a listener cancelled it.
     */
    private static void click(Server server, Player p, int slot, String how, int key) {
        InventoryView view = p.getOpenInventory();
        if (view == null) {
            server.print("[console] " + p.getName() + " has no open view");
            return;
        }
        Inventory top = view.getTopInventory();
        Inventory inv = slot < top.getSize() ? top : p.getInventory();
        // Slots past the top map straight onto player inventory indexes, hotbar first. In a real
        // view, the slots after the top run through slots 9 to 35 before hotbar 0 to 8.
        int index = slot < top.getSize() ? slot : slot - top.getSize();
        ItemStack current = inv.getItem(index), cursor = p.getItemOnCursor();
        boolean shift = how.equals("shift");
        ClickType type = shift ? ClickType.SHIFT_LEFT : how.equals("key") ? ClickType.NUMBER_KEY : how.equals("double") ? ClickType.DOUBLE_CLICK : ClickType.LEFT;
        // A cursor over a stack of the same item gives SWAP_WITH_CURSOR here, while a real server
        // places onto that stack with PLACE_ALL or PLACE_SOME.
        InventoryAction action = shift ? InventoryAction.MOVE_TO_OTHER_INVENTORY
                : how.equals("key") ? InventoryAction.HOTBAR_SWAP
                : how.equals("double") ? (cursor != null && (top.containsAtLeast(cursor, 1) || p.getInventory().containsAtLeast(cursor, 1)) ? InventoryAction.COLLECT_TO_CURSOR : InventoryAction.NOTHING)
                : cursor == null ? (current == null ? InventoryAction.NOTHING : InventoryAction.PICKUP_ALL)
                : current == null ? InventoryAction.PLACE_ALL : InventoryAction.SWAP_WITH_CURSOR;
        if (call(server, new InventoryClickEvent(p, view, inv, index, type, action, cursor)).isCancelled()) {
            server.print("[click] cancelled");
            return;
        }
        switch (action) {
            case MOVE_TO_OTHER_INVENTORY -> {
                if (current != null) inv.setItem(index, (inv == top ? p.getInventory() : top).addItem(current).get(0));
            }
            case PICKUP_ALL, SWAP_WITH_CURSOR -> {
                inv.setItem(index, cursor);
                p.setItemOnCursor(current);
            }
            case PLACE_ALL -> {
                inv.setItem(index, cursor);
                p.setItemOnCursor(null);
            }
            case HOTBAR_SWAP -> {
                inv.setItem(index, p.getInventory().getItem(key));
                p.getInventory().setItem(key, current);
            }
            case COLLECT_TO_CURSOR -> {
                for (Inventory from : List.of(top, p.getInventory())) {
                    for (int i = 0; i < from.getSize() && cursor.getAmount() < Inventory.MAX_STACK; i++) {
                        ItemStack item = from.getItem(i);
                        if (item == null || !item.isSimilar(cursor)) continue;
                        int moved = Math.min(item.getAmount(), Inventory.MAX_STACK - cursor.getAmount());
                        cursor.setAmount(cursor.getAmount() + moved);
                        item.setAmount(item.getAmount() - moved);
                        if (item.getAmount() == 0) from.setItem(i, null);
                    }
                }
            }
            default -> { }
        }
    }

    private static void printSlots(Server server, Inventory inventory) {
        for (int i = 0; i < inventory.getSize(); i++) if (inventory.getItem(i) != null) server.print("  " + i + ": " + inventory.getItem(i));
    }
}
