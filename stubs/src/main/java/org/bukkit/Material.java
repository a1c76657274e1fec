// Stand-in for Bukkit's Material: the materials LinkBlocks and its config name, plus common blocks.
// A size above 0 marks a container block whose inventory type has the same name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, COBBLESTONE, OAK_PLANKS, GLASS, GOLD_BLOCK, IRON_BLOCK, DIAMOND_BLOCK,
    EMERALD_BLOCK, LAPIS_BLOCK, BEACON, ENDER_PEARL, ENDER_EYE, ARROW, GRAY_STAINED_GLASS_PANE,
    CHEST(27), BARREL(27), SHULKER_BOX(27), DISPENSER(9), DROPPER(9), HOPPER(5);

    private final int containerSize;

    Material() { this(0); }

    Material(int containerSize) { this.containerSize = containerSize; }

    public int getContainerSize() { return containerSize; }

    public static Material matchMaterial(String name) {
        try {
            // Bukkit also strips non-word characters; this stub doesn't.
            return valueOf(name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
