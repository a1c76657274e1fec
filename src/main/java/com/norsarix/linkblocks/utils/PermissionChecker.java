package com.norsarix.linkblocks.utils;

import org.bukkit.entity.Player;

/**
 * Utilidad para verificar permisos relacionados con LinkBlocks.
 */
public class PermissionChecker {

    /**
     * Obtiene el límite de bloques personales basado en los permisos del jugador.
     *
     * @param player El jugador.
     * @param configManager La instancia de ConfigManager.
     * @return El límite de bloques personales permitido.
     */
    public static int getPlayerPersonalBlockLimit(Player player, ConfigManager configManager) {
        // Without a player or config, the limit is 0, so no personal blocks are allowed.
        if (player == null || configManager == null) return 0;

        int maxToCheck = configManager.getMaxLimitCheck(); // Obtiene el máximo a buscar desde config

        // Searches downwards so the highest granted limit wins; e.g. with max 10, holding .limit.3
        // and .limit.7 gives 7. Limits above the max are never seen.
        for (int i = maxToCheck; i >= 1; i--) {
            if (player.hasPermission("linkblocks.personal.limit." + i)) {
                return i; // Devuelve el límite más alto encontrado
            }
        }
        // The default applies only when no limit permission in 1..max matches, even if it exceeds
        // a granted lower limit.
        return configManager.getDefaultPersonalBlockLimit(); // Devuelve el default desde config si no tiene permisos específicos
    }

    /**
     * Obtiene el cooldown personal en segundos basado en los permisos del jugador.
     *
     * @param player El jugador.
     * @param configManager La instancia de ConfigManager.
     * @return El cooldown personal en segundos.
     */
    public static int getPlayerPersonalCooldown(Player player, ConfigManager configManager) {
        // This fallback of 10 is fixed and does not follow the configured default.
        if (player == null || configManager == null) return 10; // Devuelve un default seguro si algo falla

        int minToCheck = configManager.getMinCooldownCheck(); // Obtiene el mínimo a buscar desde config
        int defaultCooldown = configManager.getDefaultPersonalCooldown();

        // Iterar desde el mínimo hasta el default para encontrar el más bajo coincidente
        for (int i = minToCheck; i <= defaultCooldown; i++) {
            if (player.hasPermission("linkblocks.cooldown.personal." + i)) {
                return i; // Devuelve el primer (y más bajo) cooldown coincidente
            }
        }
        return defaultCooldown; // Devuelve el default desde config si no tiene permisos o son más altos
    }

     // Evitar instanciación
     private PermissionChecker() {}
}
