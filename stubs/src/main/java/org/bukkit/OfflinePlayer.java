// Stand-in for Bukkit's OfflinePlayer: a player known by UUID, online or not.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

/**
 * A class here; Bukkit's OfflinePlayer is an interface.
 */
public class OfflinePlayer {
    private final UUID uuid;

    public OfflinePlayer(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUniqueId() { return uuid; }

    /** Null for a player this server has never seen. */
    public String getName() { return Bukkit.getServer().seenName(uuid); }

    public boolean hasPlayedBefore() { return getName() != null; }

    public boolean isOnline() { return getPlayer() != null; }

    public Player getPlayer() { return Bukkit.getPlayer(uuid); }
}
