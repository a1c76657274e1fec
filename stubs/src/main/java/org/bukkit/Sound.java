// Stand-in for Bukkit's Sound: the sounds the default config names.
package org.bukkit;

/**
 * Bukkit has many more sounds.
 */
public enum Sound { ENTITY_ENDERMAN_TELEPORT }
