package com.norsarix.linkblocks.manager;

import com.norsarix.linkblocks.Main;
import com.norsarix.linkblocks.utils.ColorUtils;
import com.norsarix.linkblocks.utils.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Gestiona la carga y envío de mensajes desde archivos messages_<lang>.yml,
 * con soporte opcional de PlaceholderAPI.
 */
public class MessageManager {

    private final Main plugin;
    private final ConfigManager configManager;
    private String prefix; // Mantenido como String para fácil acceso
    private boolean placeholderApiEnabled;

    private FileConfiguration messagesConfig;
    private String currentLang;
    private static final String DEFAULT_LANG = "en";

    public MessageManager(Main plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        if (this.configManager == null) {
            throw new IllegalStateException("ConfigManager no está inicializado para MessageManager");
        }
        // Prefix and language file are loaded before the PlaceholderAPI check, so a failed
        // language load still leaves a usable prefix; the check runs only once here, so enabling
        // PlaceholderAPI later needs a new MessageManager.
        reloadMessages(); // Carga prefijo y archivo de idioma
        // Verificación de PAPI
        this.placeholderApiEnabled = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
        if (!this.placeholderApiEnabled) {
            plugin.getLogger().warning("PlaceholderAPI no habilitado.");
        } else {
            plugin.getLogger().info("PlaceholderAPI enganchado.");
        }
    }

    /**
     * Carga o recarga el prefijo y el archivo de idioma actual.
     */
    public void reloadMessages() {
        // La carga de config.yml ocurre en ConfigManager
        this.prefix = configManager.getPrefix(); // Obtiene prefijo coloreado
        // Reloads the prefix and then the language file; the PlaceholderAPI flag is not re-read,
        // so its state stays as it was at construction.
        loadLanguageFile();
    }

    /**
     * Carga el archivo de mensajes para el idioma configurado.
     */
    private void loadLanguageFile() {
        // Language code comes lower-cased from ConfigManager, so "ES" and "es" both resolve to
        // messages_es.yml.
        this.currentLang = configManager.getLanguage();
        String fileName = "messages_" + currentLang + ".yml";
        File langFile = new File(plugin.getDataFolder(), fileName);

        if (!langFile.exists()) {
            plugin.getLogger().info("Archivo de idioma '" + fileName + "' no encontrado, intentando guardar desde resources...");
            try {
                // saveResource throws IllegalArgumentException when the JAR has no resource of
                // that name; that is the signal used below to fall back to the default language.
                plugin.saveResource(fileName, false);
                plugin.getLogger().info(" -> Archivo por defecto '" + fileName + "' guardado.");
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning(" -> Recurso por defecto '" + fileName + "' NO encontrado en el JAR.");
                // When the requested language is already the default there is nothing left to try,
                // so an empty configuration is installed and every lookup will return the
                // not-found marker.
                if (currentLang.equals(DEFAULT_LANG)) {
                    plugin.getLogger().severe("¡FALLO CRÍTICO! No se encontró '" + fileName + "' en el JAR.");
                    messagesConfig = new YamlConfiguration();
                    return;
                } else {
                    plugin.getLogger().warning("Intentando usar fallback: '" + DEFAULT_LANG + "'");
                    // currentLang is overwritten so later warnings in getMessage name the file
                    // actually in use, not the one configured.
                    currentLang = DEFAULT_LANG;
                    fileName = "messages_" + currentLang + ".yml";
                    langFile = new File(plugin.getDataFolder(), fileName);
                    // An existing default file on disk is used as is, even if the JAR lacks it.
                    if (!langFile.exists()) {
                        try {
                            plugin.saveResource(fileName, false);
                            plugin.getLogger().info(" -> Archivo por defecto de fallback '" + fileName + "' guardado.");
                        } catch (IllegalArgumentException e2) {
                            plugin.getLogger().severe("¡FALLO CRÍTICO! No se encontró '" + fileName + "' ni fallback '" + DEFAULT_LANG + "' en el JAR.");
                            messagesConfig = new YamlConfiguration();
                            return;
                        }
                    }
                }
            }
        }

        // The file on disk is loaded first and the JAR copy is attached only as defaults, so
        // server edits win and keys missing from disk still resolve.
        messagesConfig = YamlConfiguration.loadConfiguration(langFile);
        // fileName may now be the fallback name, so defaults come from the same language that was
        // loaded.
        InputStream defaultStream = plugin.getResource(fileName);
        if (defaultStream != null) {
            // try-with-resources closes the reader and the underlying JAR stream; the IOException
            // caught here can only come from that close.
            try (InputStreamReader reader = new InputStreamReader(defaultStream, StandardCharsets.UTF_8)) {
                YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(reader);
                messagesConfig.setDefaults(defaultConfig);
            } catch (IOException e) {
                plugin.getLogger().log(Level.WARNING, "Error al cerrar InputStreamReader para defaults de " + fileName, e);
            }
        } else {
            plugin.getLogger().warning("No se pudo encontrar InputStream para '" + fileName + "' en JAR para cargar defaults.");
        }
        plugin.getLogger().info("Archivo de idioma '" + fileName + "' cargado.");
    }

    /**
     * Obtiene un mensaje desde el archivo de idioma y lo devuelve coloreado.
     *
     * @param key La clave del mensaje en el archivo YML (e.g., "admin.create_success").
     * @return El mensaje coloreado o un mensaje de error si no se encuentra.
     */
    public String getMessage(String key) {
        // Only null before loadLanguageFile has run; after that it is at least an empty
        // configuration.
        if (this.messagesConfig == null) {
            return ColorUtils.colorize("&c[LB ERR] Idioma no cargado!");
        }
        String message = messagesConfig.getString(key);
        // An empty string is treated as missing, so a key set to "" in the file falls through to
        // the JAR default rather than sending a bare prefix.
        if (message == null || message.isEmpty()) {
            plugin.getLogger().warning("¡Falta clave '" + key + "' en 'messages_" + currentLang + ".yml'!");
            if (messagesConfig.getDefaults() != null) {
                // getString on a configuration with defaults already consults them, so this
                // explicit lookup mainly matters when the disk value is present but empty.
                message = messagesConfig.getDefaults().getString(key);
            }
            if (message == null || message.isEmpty()) {
                // Unknown keys come back visibly as "[LB MSG NF] key" instead of null, so callers
                // never have to null-check.
                return ColorUtils.colorize("&c[LB MSG NF] " + key); // Devuelve key no encontrado
            }
        }
        return ColorUtils.colorize(message); // Devuelve el mensaje colorizado
    }

    /**
     * Obtiene un mensaje, reemplaza placeholders internos (%key%) y
     * placeholders de PAPI, y lo envía con el prefijo al destinatario.
     *
     * @param recipient  El CommandSender (Player o Console) que recibirá el
     *                   mensaje.
     * @param messageKey La clave del mensaje en messages_*.yml.
     * @param replacements Pares clave-valor para reemplazar placeholders internos (%key%).
     *                     Ej: sendMessage(player, "key", "%time%", "5")
     */
    public void sendMessage(CommandSender recipient, String messageKey, String... replacements) {
        // Obtiene el mensaje coloreado
        String rawMessage = getMessage(messageKey);

        // 1. Reemplazar placeholders internos (%...%)
        if (replacements.length > 0 && replacements.length % 2 == 0) {
            // Replacements are literal substring swaps applied in order, so a later pair can match
            // text inserted by an earlier one; an odd-length array is ignored entirely, including
            // its complete pairs.
            for (int i = 0; i < replacements.length; i += 2) {
                // A pair with a null on either side is skipped so String.replace cannot throw.
                if (replacements[i] != null && replacements[i + 1] != null) {
                    // Replacement values are inserted after colorizing, so "&" codes inside them
                    // stay as plain text.
                    rawMessage = rawMessage.replace(replacements[i], replacements[i + 1]);
                }
            }
        }

        // 2. Reemplazar placeholders de PAPI (si aplica)
        String finalMessageWithPapi = rawMessage;
        // PlaceholderAPI needs a Player context; console and other senders get the text with only
        // the internal replacements.
        if (placeholderApiEnabled && recipient instanceof Player) {
            try {
                // Any failure inside a placeholder expansion is logged and the message is still
                // sent without PAPI values.
                finalMessageWithPapi = PlaceholderAPI.setPlaceholders((Player) recipient, finalMessageWithPapi);
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Error PAPI para msg key '" + messageKey + "'", e);
            }
        }

        // 3. Combinar con prefijo
        String fullMessage = prefix + finalMessageWithPapi;

        // The prefix is added last, so it is never passed to PlaceholderAPI or the internal
        // replacements.
        recipient.sendMessage(fullMessage);
    }

    /**
     * Envía un mensaje directamente sin buscarlo en messages_*.yml.
     * Útil para mensajes dinámicos o de la GUI.
     * ¡ADVERTENCIA! No añade el prefijo automáticamente, pero SÍ reemplaza PAPI.
     *
     * @param recipient  El CommandSender (Player o Console).
     * @param rawMessage El mensaje a enviar (con códigos de color &).
     */
    public void sendRawMessage(CommandSender recipient, String rawMessage) {
        // Colorizing runs before PlaceholderAPI, so "&" codes produced by placeholder values are
        // left untranslated.
        String coloredMessage = ColorUtils.colorize(rawMessage); // Colorizar primero

        // Reemplazar placeholders PAPI si el receptor es un jugador
        String finalMessageWithPapi = coloredMessage;
        if (placeholderApiEnabled && recipient instanceof Player) {
            try {
                finalMessageWithPapi = PlaceholderAPI.setPlaceholders((Player) recipient, finalMessageWithPapi);
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Error PAPI para msg crudo.", e);
            }
        }
        recipient.sendMessage(finalMessageWithPapi); // Enviar directamente (NO añade prefijo)
    }
}
