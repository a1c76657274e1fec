// Stand-in for Bukkit's Particle: the particles the default config names.
package org.bukkit;

/**
 * There is only PORTAL here; Bukkit has many more particles.
 */
public enum Particle { PORTAL }
