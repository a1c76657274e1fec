/*
 * Clears the plugin's per-player link-block state when a player quits: cooldowns, teleport
 * immunity and last-used global block records. Each clear runs in its own try, so one failure is
 * logged without skipping the rest. Cooldowns therefore do not survive a reconnect. After
 * rejoining, a return point falls back to the first accessible placed block.
 */
package com.norsarix.linkblocks.listeners;

import com.norsarix.linkblocks.Main;
import com.norsarix.linkblocks.manager.CooldownManager;

import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuitListener implements Listener {

    private final Main plugin;
    private final CooldownManager cooldownManager;

    /**
     * Both dependencies are checked at construction, so the cooldown manager must exist before
     * this listener is built.
     */
    public PlayerQuitListener(Main plugin) {
        if (plugin == null) { throw new IllegalArgumentException("Plugin instance cannot be null"); }
        this.plugin = plugin;
        this.cooldownManager = plugin.getCooldownManager();
        if(this.cooldownManager == null) { throw new IllegalStateException("CooldownManager not initialized"); }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerUUID = event.getPlayer().getUniqueId();

        // Limpiar todos los cooldowns de Link Blocks para este jugador.
        try { 
            cooldownManager.clearCooldowns(playerUUID);
            // These confirmations are logged at FINE, so they appear only when the logger level
            // allows it.
            plugin.getLogger().log(Level.FINE, "Cooldowns limpiados para jugador desconectado: {0}", playerUUID);
        }
        catch (Exception e) { plugin.getLogger().log(Level.WARNING, "Error al limpiar cooldowns para " + playerUUID, e); }

        // Limpiar la inmunidad de teletransporte del jugador.
        try { 
            plugin.clearPlayerImmunity(playerUUID);
            plugin.getLogger().log(Level.FINE, "Inmunidad de TP limpiada para jugador desconectado: {0}", playerUUID);
        }
        catch (Exception e) { plugin.getLogger().log(Level.WARNING, "Error al limpiar inmunidad de TP para " + playerUUID, e); }

        // Limpiar los datos del último bloque usado para este jugador.
        try { 
            plugin.clearPlayerLastUsed(playerUUID);
            plugin.getLogger().log(Level.FINE, "Datos de último bloque usado limpiados para jugador desconectado: {0}", playerUUID);
        }
        catch (Exception e) { plugin.getLogger().log(Level.WARNING, "Error al limpiar último bloque usado para " + playerUUID, e); }
    }
}
