package com.norsarix.linkblocks.utils;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Utilidad para guardar y cargar ubicaciones en secciones de configuración.
 */
public class LocationUtils {

    /**
     * Guarda mundo, x, y, z, yaw y pitch bajo la ruta indicada.
     * @param section Sección donde guardar.
     * @param path Ruta de la ubicación (ej. "set1").
     * @param location Ubicación a guardar.
     */
    public static void saveLocation(ConfigurationSection section, String path, Location location) {
        // The location must have a world. Only the world's name is stored, so loading looks the
        // world up by that name.
        section.set(path + ".world", location.getWorld().getName());
        section.set(path + ".x", location.getX());
        section.set(path + ".y", location.getY());
        section.set(path + ".z", location.getZ());
        // Yaw and pitch are widened to double so they can be read back with getDouble.
        // loadLocation casts them back to float.
        section.set(path + ".yaw", (double) location.getYaw());
        section.set(path + ".pitch", (double) location.getPitch());
    }

    /**
     * Carga una ubicación guardada con saveLocation.
     * @param section Sección de donde leer.
     * @param path Ruta de la ubicación.
     * @return La ubicación (con mundo null si ese mundo no está cargado), o null si no hay nada guardado.
     */
    public static Location loadLocation(ConfigurationSection section, String path) {
        // A missing section gives null. Missing fields inside an existing section read as 0.
        ConfigurationSection s = section.getConfigurationSection(path);
        if (s == null) return null;
        // El mundo se busca por nombre; si no está cargado queda null y los llamadores lo avisan
        return new Location(Bukkit.getWorld(s.getString("world")), s.getDouble("x", 0), s.getDouble("y", 0), s.getDouble("z", 0),
                (float) s.getDouble("yaw", 0), (float) s.getDouble("pitch", 0));
    }

    // Evitar instanciación
    private LocationUtils() {}
}
