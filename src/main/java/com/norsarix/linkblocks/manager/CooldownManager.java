/*
 * Tracks per-player, per-block cooldowns in memory as absolute end times in milliseconds.
 * setCooldown stores an end time, and the query methods compare it with the current clock,
 * deleting expired entries as they find them. Nothing is persisted, so cooldowns last only as long
 * as this instance.
 */
package com.norsarix.linkblocks.manager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class CooldownManager {

    /**
     * The outer map is keyed by player UUID and the inner map by block id. An inner map is removed
     * once its last entry expires.
     */
    private final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();

    /**
     * Null keys and durations of zero or less are ignored, so such a call does not clear an
     * existing cooldown. A valid call replaces any earlier end time.
     */
    public void setCooldown(UUID playerUUID, String blockId, long durationSeconds) {
        if (playerUUID == null || blockId == null || durationSeconds <= 0) {
            return;
        }
        long endTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(durationSeconds);
        cooldowns.computeIfAbsent(playerUUID, k -> new HashMap<>()).put(blockId, endTime);
    }

    public boolean isOnCooldown(UUID playerUUID, String blockId) {
        return getRemainingCooldownMillis(playerUUID, blockId) > 0;
    }

    /**
     * Also acts as lazy cleanup: an expired entry is removed here, along with the player's map
     * once it is empty.
     */
    private long getRemainingCooldownMillis(UUID playerUUID, String blockId) {
        if (playerUUID == null || blockId == null) {
            return 0;
        }
        Map<String, Long> playerCooldowns = cooldowns.get(playerUUID);
        if (playerCooldowns == null) {
            return 0;
        }
        Long endTime = playerCooldowns.get(blockId);
        if (endTime == null) {
            return 0;
        }

        long currentTime = System.currentTimeMillis();
        if (currentTime >= endTime) {
            playerCooldowns.remove(blockId);
             if (playerCooldowns.isEmpty()) {
                  cooldowns.remove(playerUUID);
             }
            return 0;
        } else {
            return endTime - currentTime;
        }
    }

    public long getRemainingCooldownSeconds(UUID playerUUID, String blockId) {
        long millis = getRemainingCooldownMillis(playerUUID, blockId);
        if (millis <= 0) {
            return 0;
        }
        // Rounds up, so 1 ms left reports 1 second rather than 0, and 1500 ms reports 2.
        return (long) Math.ceil(millis / 1000.0);
    }

    public void clearCooldowns(UUID playerUUID){
        if (playerUUID != null) {
            cooldowns.remove(playerUUID);
        }
    }
}
