// Stand-in for Bukkit's Enchantment: the one LinkBlocks uses to make menu items glow.
package org.bukkit.enchantments;

public enum Enchantment { LURE }
