// Stand-in for a Bukkit world: blocks kept in memory; sounds, particles and drops are printed.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final Map<String, Block> blocks = new HashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + "," + y + "," + z, k -> new Block(this, x, y, z));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Bukkit.getServer().print("[sound] " + sound + " at " + location + " volume " + volume + " pitch " + pitch);
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double speed, Object data) {
        Bukkit.getServer().print("[particle] " + particle + " x" + count + " at " + location);
    }

    /**
     * It only prints and returns nothing, while Bukkit spawns the item entity and returns it.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        Bukkit.getServer().print("[drop] " + item + " at " + location);
    }
}
