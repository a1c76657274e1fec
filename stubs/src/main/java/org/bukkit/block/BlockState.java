// Stand-in for Bukkit's BlockState; a container's state is also an InventoryHolder.
package org.bukkit.block;

public interface BlockState {}
