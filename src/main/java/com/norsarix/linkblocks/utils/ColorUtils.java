package com.norsarix.linkblocks.utils;

import org.bukkit.ChatColor;

/**
 * Utilidades de color para mensajes, nombres y lore.
 */
public class ColorUtils {

    /**
     * Traduce los códigos de color '&' a los del servidor.
     * @param text Texto con códigos '&' (puede ser null).
     * @return Texto coloreado, o "" si era null.
     */
    public static String colorize(String text) {
        // null se devuelve como "" para que los llamadores puedan usar isBlank() sin comprobarlo
        return text == null ? "" : ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Quita los códigos de color del texto.
     * @param text Texto coloreado.
     * @return Texto sin colores.
     */
    public static String stripColor(String text) {
        // Unlike colorize, a null text gives null back here, not an empty string.
        return ChatColor.stripColor(text);
    }

    // Evitar instanciación
    private ColorUtils() {}
}
