package com.norsarix.linkblocks.utils;

import com.norsarix.linkblocks.Main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class PlayerDataManager {

    private final Main plugin;
    private final File dataFolder;

    // Constantes para los tipos de datos
    private static final String GLOBAL_TYPE = "global-block";
    private static final String PERSONAL_TYPE = "personal-blocks";

    public PlayerDataManager(Main plugin) {
        this.plugin = plugin;
        this.dataFolder = plugin.getDataFolder();
        // The folders are created once when the manager is built; savePlayerConfig creates them
        // again if they have been deleted since.
        ensureDataFoldersExist();
    }

    // --- Helper Methods (ensureDataFoldersExist, getPlayerFile, getPlayerConfig, savePlayerConfig) ---
    private void ensureDataFoldersExist() {
        File globalDataDir = new File(dataFolder, "data/" + GLOBAL_TYPE);
        if (!globalDataDir.exists()) {
            globalDataDir.mkdirs();
        }
        File personalDataDir = new File(dataFolder, "data/" + PERSONAL_TYPE);
        if (!personalDataDir.exists()) {
            personalDataDir.mkdirs();
        }
    }

    private File getPlayerFile(UUID playerUUID, String type) {
        // One YAML file per player and type, for example data/global-block/<uuid>.yml; the same
        // UUID has independent global and personal files.
        return new File(dataFolder, "data/" + type + "/" + playerUUID.toString() + ".yml");
    }

    // Obtiene la configuración, cargando el archivo si existe o devolviendo una nueva si no.
    private FileConfiguration getPlayerConfig(UUID playerUUID, String type) {
        File playerFile = getPlayerFile(playerUUID, type);
        if (!playerFile.exists()) {
            // A missing file yields an empty configuration, so reads return null or empty values
            // and the first save creates the file.
            return new YamlConfiguration(); // Archivo no existe, devuelve config vacía
        }
        return YamlConfiguration.loadConfiguration(playerFile);
    }

    // Guarda la configuración en el archivo correspondiente, creando el directorio si es necesario.
    private synchronized void savePlayerConfig(UUID playerUUID, String type, FileConfiguration playerConfig) {
        File playerFile = getPlayerFile(playerUUID, type);
        try {
            if (!playerFile.getParentFile().exists()) {
                playerFile.getParentFile().mkdirs();
            }
            playerConfig.save(playerFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "No se pudo guardar archivo de datos para " + playerUUID + " (Tipo: " + type + ")", e);
        }
    }

    // --- Métodos para Bloques Globales ---
    private static final String PLACED_BLOCKS_PATH = "placed_blocks."; // Ruta base para bloques globales

    public Location getGlobalPlacedLocation(UUID playerUUID, String blockName) {
        FileConfiguration playerConfig = getPlayerConfig(playerUUID, GLOBAL_TYPE);
        // Global blocks live under placed_blocks.<name>, with location and friends as sibling
        // keys.
        return LocationUtils.loadLocation(playerConfig, PLACED_BLOCKS_PATH + blockName + ".location");
    }

    public void setGlobalPlacedLocation(UUID playerUUID, String blockName, Location location) {
        FileConfiguration playerConfig = getPlayerConfig(playerUUID, GLOBAL_TYPE);
        LocationUtils.saveLocation(playerConfig, PLACED_BLOCKS_PATH + blockName + ".location", location);
        savePlayerConfig(playerUUID, GLOBAL_TYPE, playerConfig);
    }

    public void removeGlobalPlacedLocation(UUID playerUUID, String blockName) {
        FileConfiguration playerConfig = getPlayerConfig(playerUUID, GLOBAL_TYPE);
        // Eliminar toda la entrada para este bloque global
        playerConfig.set(PLACED_BLOCKS_PATH + blockName, null);
        savePlayerConfig(playerUUID, GLOBAL_TYPE, playerConfig);
        // Logged at fine level, so it does not appear unless that logger level is enabled.
        plugin.getLogger().fine("Eliminada entrada completa para bloque global " + blockName + " de " + playerUUID);
    }

    public List<String> getGlobalFriends(UUID playerUUID, String blockName) {
        FileConfiguration playerConfig = getPlayerConfig(playerUUID, GLOBAL_TYPE);
        // Lee la ruta completa: placed_blocks.nombre.friends
        return playerConfig.getStringList(PLACED_BLOCKS_PATH + blockName + ".friends");
    }

    public void addGlobalFriend(UUID ownerUUID, String blockName, UUID friendUUID) {
        FileConfiguration playerConfig = getPlayerConfig(ownerUUID, GLOBAL_TYPE);
        // Usa la ruta completa
        List<String> friends = playerConfig.getStringList(PLACED_BLOCKS_PATH + blockName + ".friends");
        // This branch is defensive: getStringList is used here as returning an empty list for a
        // missing path, so the list built for writing comes from that call.
        if (friends == null) friends = new ArrayList<>();

        String friendUuidStr = friendUUID.toString();
        // Friends are stored as UUID strings and kept without duplicates; the file is written only
        // when the list actually changes.
        if (!friends.contains(friendUuidStr)) {
            friends.add(friendUuidStr);
            // Guarda en la ruta completa
            playerConfig.set(PLACED_BLOCKS_PATH + blockName + ".friends", friends);
            savePlayerConfig(ownerUUID, GLOBAL_TYPE, playerConfig);
        }
    }

    public void removeGlobalFriend(UUID ownerUUID, String blockName, UUID friendUUID) {
        FileConfiguration playerConfig = getPlayerConfig(ownerUUID, GLOBAL_TYPE);
         // Usa la ruta completa
        List<String> friends = playerConfig.getStringList(PLACED_BLOCKS_PATH + blockName + ".friends");
        // remove returns false when the friend was not in the list, and in that case nothing is
        // saved.
        if (friends != null && friends.remove(friendUUID.toString())) {
             // Guarda en la ruta completa
            playerConfig.set(PLACED_BLOCKS_PATH + blockName + ".friends", friends);
            savePlayerConfig(ownerUUID, GLOBAL_TYPE, playerConfig);
        }
    }

    public Set<String> getAllPlacedGlobalBlocks(UUID playerUUID) {
        FileConfiguration playerConfig = getPlayerConfig(playerUUID, GLOBAL_TYPE);
        ConfigurationSection section = playerConfig.getConfigurationSection("placed_blocks"); // Obtiene la sección principal
        // Only direct child names are returned, that is, the global block names, not their
        // location or friends sub-keys.
        return section != null ? section.getKeys(false) : Collections.emptySet();
    }

    // Nombres esperados para las claves de ubicación/placeholder dentro de la sección
private static final String LOCATION_1_KEY = "set1_location";
private static final String LOCATION_2_KEY = "set2_location";
private static final String PLACEHOLDER_KEY = "placeholder"; // Para indicar que un bloque se creó pero no se localizó

// --- Métodos para Bloques Personales ---

/**
 * Obtiene una ubicación específica (set1 o set2) para un bloque personal de un jugador.
 * @param playerUUID UUID del jugador.
 * @param pblockId Identificador único para el bloque personal.
 * @param setKey La clave de la ubicación a obtener (LOCATION_1_KEY o LOCATION_2_KEY).
 * @return La Location o null si no existe o la clave es incorrecta.
 */
public Location getPersonalLocation(UUID playerUUID, String pblockId, String setKey) {
    FileConfiguration playerConfig = getPlayerConfig(playerUUID, PERSONAL_TYPE);
    // Usa la ruta: pblockId.setKey (ej: uuid-del-bloque.set1_location)
    return LocationUtils.loadLocation(playerConfig, pblockId + "." + setKey);
}

/**
 * Establece una ubicación específica (set1 o set2) para un bloque personal.
 * Si la clave es PLACEHOLDER_KEY y la ubicación es null, solo se asegura que exista la sección del bloque.
 * @param playerUUID UUID del jugador.
 * @param pblockId Identificador único para el bloque personal.
 * @param setKey La clave de la ubicación a establecer (LOCATION_1_KEY o LOCATION_2_KEY) o PLACEHOLDER_KEY si location es null.
 * @param location La Location a guardar, o null junto con PLACEHOLDER_KEY para crear solo la sección.
 */
public void setPersonalLocation(UUID playerUUID, String pblockId, String setKey, Location location) {
    FileConfiguration playerConfig = getPlayerConfig(playerUUID, PERSONAL_TYPE);

    // A placeholder with a null location only creates an empty section, which is enough for
    // hasPersonalBlock to return true before either location is set; if the section already
    // exists, nothing is written.
    if (PLACEHOLDER_KEY.equals(setKey) && location == null) {
        // Si la clave es placeholder y la ubicación es null,
        // simplemente asegura que la sección exista. No guardes nada más.
        if (!playerConfig.isConfigurationSection(pblockId)) {
            playerConfig.createSection(pblockId);
            savePlayerConfig(playerUUID, PERSONAL_TYPE, playerConfig);
        }
        // No es necesario guardar si ya existe y no se añade nada.
        return; // Salir aquí, ya se manejó el placeholder.
    }

    // --- Lógica normal para guardar/actualizar LOCATION_1_KEY o LOCATION_2_KEY ---
    LocationUtils.saveLocation(playerConfig, pblockId + "." + setKey, location);
    savePlayerConfig(playerUUID, PERSONAL_TYPE, playerConfig);
}

    /**
     * Elimina una ubicación específica (set1 o set2) para un bloque personal.
     * Si ambas ubicaciones quedan eliminadas, borra la entrada completa del bloque.
     * @param playerUUID UUID del jugador.
     * @param pblockId Identificador único para el bloque personal.
     * @param setKey La clave de la ubicación a eliminar (LOCATION_1_KEY o LOCATION_2_KEY).
     */
    public void removePersonalLocation(UUID playerUUID, String pblockId, String setKey) {
        FileConfiguration playerConfig = getPlayerConfig(playerUUID, PERSONAL_TYPE);
        
        // Borra la clave específica (ej: uuid.set1_location: null)
        playerConfig.set(pblockId + "." + setKey, null);
        plugin.getLogger().fine("Eliminada ubicación " + setKey + " para bloque personal " + pblockId + " de " + playerUUID);

        // Comprueba si la otra ubicación también fue eliminada o nunca existió
        String otherSetKey = setKey.equals(LOCATION_1_KEY) ? LOCATION_2_KEY : LOCATION_1_KEY;
        // The block entry survives only if the other slot still loads as a Location; a key that
        // exists but fails to load counts as gone, so the whole pblockId section (friends
        // included) is deleted.
        boolean otherLocationIsValid = false;
        if (playerConfig.contains(pblockId + "." + otherSetKey)) {
            // Usamos LocationUtils para una comprobación más robusta
            Location otherLoc = LocationUtils.loadLocation(playerConfig, pblockId + "." + otherSetKey);
            if (otherLoc != null) { // Si carga correctamente, sigue válida
                 otherLocationIsValid = true;
            }
        }
        
        // Si NINGUNA de las ubicaciones es válida, borra toda la entrada del bloque
        if (!otherLocationIsValid) {
            // Removing the entire section also discards the friends list and any placeholder, so
            // clearing the last location forgets who had access to this block.
            playerConfig.set(pblockId, null);
            plugin.getLogger().info("Eliminada entrada completa para bloque personal " + pblockId + " de " + playerUUID + ".");
        }
        
        savePlayerConfig(playerUUID, PERSONAL_TYPE, playerConfig);
    }
    
    /**
     * Obtiene todos los IDs de bloques personales poseídos por un jugador.
     * @param playerUUID UUID del jugador.
     * @return Un Set con las claves (IDs de los bloques personales).
     */
    public Set<String> getOwnedPersonalBlockIds(UUID playerUUID) {
        FileConfiguration playerConfig = getPlayerConfig(playerUUID, PERSONAL_TYPE);
        // Every top-level key in the personal file is a block id, so this file must not hold any
        // other top-level keys.
        return playerConfig.getKeys(false); // Devuelve las claves de nivel superior (los IDs)
    }
    
    /**
     * Comprueba si un jugador ya tiene un bloque personal con un ID específico registrado.
     * @param playerUUID UUID del jugador.
     * @param pblockId Identificador del bloque personal a comprobar.
     * @return true si el ID existe, false en caso contrario.
     */
    public boolean hasPersonalBlock(UUID playerUUID, String pblockId) {
        FileConfiguration playerConfig = getPlayerConfig(playerUUID, PERSONAL_TYPE);
        return playerConfig.isConfigurationSection(pblockId);
    }
    
     /**
     * Obtiene la lista de UUIDs (como String) de amigos para un bloque personal específico.
     * @param ownerUUID UUID del dueño.
     * @param pblockId ID del bloque personal.
     * @return Lista de strings con los UUIDs de los amigos.
     */
    public List<String> getPersonalFriends(UUID ownerUUID, String pblockId) {
        FileConfiguration playerConfig = getPlayerConfig(ownerUUID, PERSONAL_TYPE);
        // Lee la ruta completa: pblockId.friends
        return playerConfig.getStringList(pblockId + ".friends");
    }
    
     /**
     * Añade un amigo a un bloque personal específico.
     * @param ownerUUID UUID del dueño.
     * @param pblockId ID del bloque personal.
     * @param friendUUID UUID del amigo a añadir (se guardará como String).
     */
    public void addPersonalFriend(UUID ownerUUID, String pblockId, UUID friendUUID) {
        // Unlike the global version, a personal friend can only be added once the block section
        // exists, for example after a placeholder or a location has been set.
        FileConfiguration playerConfig = getPlayerConfig(ownerUUID, PERSONAL_TYPE);
        // Asegúrate de que la sección del pblockId exista antes de intentar añadir amigos
        if (!playerConfig.isConfigurationSection(pblockId)) {
             plugin.getLogger().warning("Intento de añadir amigo a bloque personal inexistente en datos: " + ownerUUID + "/" + pblockId);
             return;
        }
        
        String path = pblockId + ".friends";
        List<String> friends = playerConfig.getStringList(path);
        String friendUuidStr = friendUUID.toString(); // Guarda como String

        if (!friends.contains(friendUuidStr)) {
            friends.add(friendUuidStr);
            playerConfig.set(path, friends);
            savePlayerConfig(ownerUUID, PERSONAL_TYPE, playerConfig);
        }
    }

    /**
     * Elimina un amigo de un bloque personal específico.
     * @param ownerUUID UUID del dueño.
     * @param pblockId ID del bloque personal.
     * @param friendUUID UUID del amigo a eliminar.
     */
    public void removePersonalFriend(UUID ownerUUID, String pblockId, UUID friendUUID) {
        FileConfiguration playerConfig = getPlayerConfig(ownerUUID, PERSONAL_TYPE);
        String path = pblockId + ".friends";

         // Returning when there is no list at this path avoids a read and a save when the block
         // has no friends stored.
         if (!playerConfig.isList(path)) return; // No hay amigos

        List<String> friends = playerConfig.getStringList(path);
        String friendUuidStr = friendUUID.toString();
        
        if (friends.remove(friendUuidStr)) {
             playerConfig.set(path, friends);
             savePlayerConfig(ownerUUID, PERSONAL_TYPE, playerConfig);
        }
    }
}
