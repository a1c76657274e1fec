// Stand-in for a Bukkit block: a type at whole coordinates; container types hold an inventory.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Block {
    private interface ContainerState extends BlockState, InventoryHolder {}

    private final World world;
    private final int x, y, z;
    private Material type = Material.AIR;
    private Inventory inventory;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Location getLocation() { return new Location(world, x, y, z); }

    public Material getType() { return type; }

    /** Sets the type; a container type gets an empty inventory named after it. */
    public void setType(Material type) {
        this.type = type;
        int size = type.getContainerSize();
        inventory = size > 0 ? new Inventory(InventoryType.valueOf(type.name()), size, type.name()) : null;
    }

    /** A chest beside another chest is one half of a double chest, the lower coordinates first. */
    public BlockState getState() {
        Inventory held = inventory;
        if (type == Material.CHEST) {
            Inventory whole = held;
            // Any chest beside joins here, unlike Bukkit, which pairs chests by their block data.
            for (int[] d : new int[][] {{-1, 0}, {0, -1}, {1, 0}, {0, 1}}) {
                Block other = world.getBlockAt(x + d[0], y, z + d[1]);
                if (other.type != Material.CHEST) continue;
                whole = d[0] + d[1] < 0 ? new DoubleChestInventory(other.inventory, held) : new DoubleChestInventory(held, other.inventory);
                break;
            }
            Inventory all = whole;
            return new Chest() {
                public Inventory getInventory() { return all; }

                public Inventory getBlockInventory() { return held; }
            };
        }
        return held != null ? (ContainerState) () -> held : new BlockState() {};
    }
}
