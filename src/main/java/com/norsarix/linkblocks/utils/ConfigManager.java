package com.norsarix.linkblocks.utils;

import com.norsarix.linkblocks.Main;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/*
 * Gestiona la carga, guardado y acceso a los valores específicos dentro de
 * plugins/LinkBlocks/config.yml, incluyendo configuraciones globales,
 * de GUIs, partículas, etc.
 */
public class ConfigManager {

    private final Main plugin;
    private FileConfiguration config;

    public ConfigManager(Main plugin) {
        this.plugin = plugin;
        loadConfig(); // Carga config.yml al inicializar
    }

    /*
     * Carga o recarga el archivo config.yml, asegurándose de que los
     * valores por defecto del JAR se apliquen.
     */
    public void loadConfig() {
        // Any failure here leaves config as the last loaded object or a fresh empty one, so the
        // getters below never see a null config.
        try {
            // saveDefaultConfig does nothing when config.yml already exists, so user edits are
            // never overwritten here.
            plugin.saveDefaultConfig(); // Copia config.yml del JAR si no existe
            // reloadConfig is needed so a later call picks up edits made on disk since the last
            // load.
            plugin.reloadConfig(); // Carga el archivo desde disco
            this.config = plugin.getConfig(); // Obtiene el objeto cargado

            plugin.getLogger().info("config.yml cargado/recargado correctamente.");
            
            // Establecer los valores por defecto desde el config.yml del JAR
            // Esto asegura que las nuevas opciones se añadan automáticamente al config del servidor
            InputStream defaultConfigStream = plugin.getResource("config.yml");
            if (defaultConfigStream != null) {
                YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultConfigStream, StandardCharsets.UTF_8));
                defaultConfigStream.close(); // Cierra el stream del JAR una vez leído
                // With defaults attached, a getter finds a missing key's value from the JAR before
                // falling back to its own literal default.
                config.setDefaults(defaultConfig);
            } else {
                plugin.getLogger().severe("¡No se pudo encontrar config.yml por defecto en el JAR! No se añadirán nuevas opciones automáticamente.");
            }
            // copyDefaults plus saveConfig writes every key missing from disk into config.yml, so
            // new options appear in the server file after each load.
            config.options().copyDefaults(true); // Habilitar copia de defaults al guardar
            plugin.saveConfig(); // Guarda el archivo para que añada las nuevas opciones

        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error al cargar/recargar config.yml", e);
            // config is null only when the failure came before the first assignment in the try
            // block.
            if (this.config == null) {
                this.config = plugin.getConfig();
            }
             if (this.config == null) {
                this.config = new YamlConfiguration();
            }
        }
    }

    /*
     * Guarda los cambios realizados en memoria al archivo config.yml.
     */
    public void saveConfig() {
        try {
            plugin.saveConfig();
             plugin.getLogger().info("[DEBUG SAVE] -> ¡config.yml guardado exitosamente!");
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "[DEBUG SAVE] -> ERROR al guardar config.yml" , e);
        }
    }

    // --- GETTERS GLOBALES ---

    /*
     * Obtiene el prefijo de los mensajes.
     * @return String coloreado.
     */
    public String getPrefix() {
        // The literal default applies only when neither the server file nor the JAR defaults
        // define "prefix".
        return ColorUtils.colorize(config.getString("prefix", "&8[&aLinkBlocks&8] &r"));
    }

     /*
     * Obtiene el prefijo de los mensajes SIN colorear.
     * @return String original del config.
     */
    public String getRawPrefix() {
        return config.getString("prefix", "&8[&aLinkBlocks&8] &r");
    }

    /*
     * Obtiene el código del idioma configurado y asegura que esté en minúsculas.
     * @return Código del idioma o "en" por defecto.
     */
    public String getLanguage() {
        // Lower-cased so the messages_<lang>.yml file name is built consistently.
        return config.getString("settings.lang", "en").toLowerCase();
    }

    /*
     * Obtiene el cooldown global configurado para bloques públicos en segundos.
     * @return El cooldown en segundos.
     */
    public int getGlobalBlockCooldown() {
        return config.getInt("settings.global_block_cooldown", 5);
    }

     /*
     * Obtiene el cooldown personal configurado por defecto en segundos.
     * @return Cooldown por defecto.
     */
    public int getDefaultPersonalCooldown() {
        return config.getInt("settings.personal_block_cooldown", 10);
    }

    /*
    * Obtiene el valor mínimo de cooldown a verificar al buscar permisos.
    * @return Cooldown mínimo a chequear.
    */
    public int getMinCooldownCheck() {
        return config.getInt("settings.min_cooldown_check", 0);
    }

    /*
    * Obtiene el límites por defecto de bloques personales.
    * @return Límite por defecto.
    */
   public int getDefaultPersonalBlockLimit() {
       return config.getInt("settings.default_personal_block_limit", 3);
   }

    /*
    * Obtiene el valor máximo de límite a verificar al buscar permisos.
    * @return Límite máximo a chequear.
    */
    public int getMaxLimitCheck() {
        return config.getInt("settings.max_limit_check", 10);
    }

    /*
    * Obtiene el costo por defecto para recuperar bloques.
    * @return Costo por defecto.
    */
    public double getDefaultRecoveryCost() {
        return config.getDouble("settings.default_lost_block_recovery_cost", 50.0);
    }

    /*
     * Indica si se deben rellenar los espacios vacíos de las GUIs.
     * @return true si se rellenan.
     */
    public boolean shouldFillEmptySlots() {
        return config.getBoolean("settings.fill_empty_slots_gui", true);
    }

    /*
     * Obtiene el nombre del material a usar para rellenar espacios vacíos en las GUIs.
     * @return Nombre del material en mayúsculas (ej. "GRAY_STAINED_GLASS_PANE").
     */
    public String getFillItemMaterial() {
        // Upper-cased to match Bukkit Material enum names, since the value is given as a material
        // name.
        return config.getString("settings.fill_item_material", "GRAY_STAINED_GLASS_PANE").toUpperCase();
    }

    /*
    * Obtiene el título coloreado para una GUI específica.
    * @param guiKey La clave del archivo de configuración GUI (e.g., "teleport", "confirm").
    * @return Título coloreado o un mensaje por defecto si no se encuentra.
    */
    public String getGuiTitle(String guiKey) {
        return ColorUtils.colorize(config.getString(guiKey + "_gui_settings.title", "&cTitulo no definido: " + guiKey));
    }

     /*
     * Obtiene el tamaño de una GUI específica (múltiplo de 9).
     * @param guiKey La clave del archivo de configuración GUI (e.g., "teleport", "main").
     * @return Tamaño del inventario válido, o un valor por defecto si hay error.
     */
    public int getGuiSize(String guiKey) {
         // Example: "lost_blocks" defaults to 54 slots (six rows); every other GUI defaults to 27
         // (three rows).
         int defaultSize = guiKey.equals("lost_blocks") ? 54 : 27; // Default para lost > 27
         int size = config.getInt(guiKey + "_gui_settings.size", defaultSize);

         // Validar que sea un tamaño correcto
         if (size > 0 && size <= 54 && size % 9 == 0) {
             return size;
         } else {
             plugin.getLogger().warning("Tamaño inválido (" + size + ") para GUI '" + guiKey + "'. Usando default (" + defaultSize + ").");
             return defaultSize;
         }
     }

    // --- Getters de Lore Formatting ---

    /*
     * Obtiene el formato coloreado para la línea del propietario en Lore.
     * @return Formato coloreado, usar con String.format.
     */
     public String getLoreFormatOwner() {
         // No literal default here; if neither disk nor JAR defines the key, the value handed to
         // colorize is null.
         return ColorUtils.colorize(config.getString("settings.lore_formats.owner"));
     }

      /*
       * Obtiene el formato coloreado para estado "Adquirido" en Lore.
       * @return Formato coloreado.
       */
     public String getLoreFormatStatusAcquired() {
         return ColorUtils.colorize(config.getString("settings.lore_formats.status_acquired"));
     }

      /*
       * Obtiene el formato coloreado para estado "Límite Alcanzado" en Lore.
       * @return Formato coloreado, usar con String.format.
       */
     public String getLoreFormatStatusLimitReached() {
         return ColorUtils.colorize(config.getString("settings.lore_formats.status_limit_reached"));
     }

      /*
       * Obtiene el formato coloreado para estado "No en venta" en Lore.
       * @return Formato coloreado.
       */
     public String getLoreFormatStatusNotForSale() {
         return ColorUtils.colorize(config.getString("settings.lore_formats.status_not_for_sale"));
     }

    /*
     * Obtiene el formato coloreado para estado "Compra con X Monedas" en Lore.
     * @return Formato coloreado, usar con String.format.
     */
   public String getLoreFormatStatusCanBuy() {
       return ColorUtils.colorize(config.getString("settings.lore_formats.status_can_buy"));
   }

     /*
      * Obtiene el formato coloreado para la línea del ID interno en Lore.
      * @return Formato coloreado, usar con String.format.
      */
   public String getLoreFormatInternalId() {
         return ColorUtils.colorize(config.getString("settings.lore_formats.internal_id"));
   }

    // --- Efectos de Teletransporte ---

   /*
    * Verifica si los sonidos están habilitados.
    * @return true si están habilitados, false en caso contrario.
    */
   public boolean isSoundsEnabled() {
       return config.getBoolean("settings.teleport_sounds.enabled", false);
   }

   /*
    * Obtiene el volumen configurado para los sonidos.
    * @return Volumen.
    */
   public float getSoundVolume() {
       // Stored as a double in YAML and narrowed to float, the type Bukkit sound calls take.
       return (float) config.getDouble("settings.teleport_sounds.volume", 1.0);
   }

   /*
    * Obtiene el pitch configurado para los sonidos.
    * @return Pitch.
    */
   public float getSoundPitch() {
       return (float) config.getDouble("settings.teleport_sounds.pitch", 1.0);
   }

   /*
    * Obtiene el nombre de un sonido específico.
    * @param key La clave del sonido ("origin_send", "origin_receive", etc.).
    * @return El nombre del sonido o null si no se encuentra.
    */
   public String getSoundName(String key) {
       // Sin valor por defecto: devuelve null si no está definido
       return config.getString("settings.teleport_sounds." + key);
   }

   /*
    * Verifica si las partículas están habilitadas.
    * @return true si están habilitadas, false en caso contrario.
    */
    public boolean isParticlesEnabled() {
        return config.getBoolean("settings.teleport_particles.enabled", false);
    }

    /*
    * Obtiene la configuración de partículas para la clave indicada.
    * @param key Clave dentro de settings.teleport_particles.
    * @return ConfigurationSection con la configuración o null.
    */
    public ConfigurationSection getParticleConfig(String key) {
        return config.getConfigurationSection("settings.teleport_particles." + key);
    }

     // --- Métodos para manejar bloques globales (específicos de ConfigManager) ---

     /*
      * Obtiene la ConfigurationSection de un bloque global específico.
      * @param blockName Nombre del bloque.
      * @return ConfigurationSection o null si no existe.
      */
      public ConfigurationSection getGlobalBlockConfigSection(String blockName) {
         return config.getConfigurationSection("global_blocks." + blockName);
      }

      /*
      * Obtiene todos los nombres de los bloques globales definidos en config.yml.
      * @return Un Set de Strings con los nombres de los bloques, o un Set vacío.
      */
      public Set<String> getAllGlobalBlockNames() {
         ConfigurationSection section = config.getConfigurationSection("global_blocks");
         // getKeys(false) returns only the direct children, that is the block names, not their
         // nested settings.
         return (section != null) ? section.getKeys(false) : Collections.emptySet();
     }

     /*
      * Verifica si un bloque global está marcado como público.
      * @param blockName Nombre del bloque.
      * @return true si es público (public: true).
      */
      public boolean isGlobalBlockPublic(String blockName) {
         return config.getBoolean("global_blocks." + blockName + ".public", false);
      }

      /*
      * Obtiene el costo de recuperación para un bloque global.
      * Los bloques públicos usan el costo general; los demás, su costo específico o el general.
      * @param blockName Nombre del bloque.
      * @return Costo de recuperación.
      */
      public double getGlobalBlockRecoveryCost(String blockName) {
          // Public blocks always use the general cost, even when their section holds a
          // recovery_cost.
          if (isGlobalBlockPublic(blockName)) {
              return getDefaultRecoveryCost(); // Costo general para público
          }
          // Para bloques de acceso, usar su costo específico o el general
          return config.getDouble("global_blocks." + blockName + ".recovery_cost", getDefaultRecoveryCost());
      }

       /*
      * Crea una nueva sección de bloque global en la configuración y la guarda en disco.
      * @param blockName Nombre del nuevo bloque.
      * @param materialName Material para el item (si no es público).
      * @param isPublic Si el nuevo bloque es público.
      */
      public void createGlobalBlockEntry(String blockName, String materialName, boolean isPublic) {
          String path = "global_blocks." + blockName;
          // An existing section is left untouched so repeated creation cannot wipe saved locations
          // or edited values.
          if (config.isConfigurationSection(path)) {
              plugin.getLogger().warning("Bloque " + blockName + " ya existe, no se crea.");
              return; // No sobrescribir
          }
          plugin.getLogger().info("Modificando config en memoria para crear " + blockName + " (Público=" + isPublic + ")");
          // Created in memory first; nothing reaches disk until saveConfig below.
          ConfigurationSection blockSection = config.createSection(path);
          blockSection.set("public", isPublic);

          if (!isPublic) { // Valores por defecto si es de acceso
              // A slot of -1 marks the block as not yet placed in a GUI slot.
              blockSection.set("slot", -1);
              blockSection.set("item_material", materialName != null ? materialName : "STONE");
              blockSection.set("name", "&f" + blockName + " &a(Global)");
              blockSection.set("lore", List.of("&7Edit config.yml"));
              blockSection.set("buy_cost", 0.0);
              blockSection.set("recovery_cost", getDefaultRecoveryCost());
          } else {
               // Public blocks store only the flag and the cost; their locations come later
               // through setGlobalBlockLocation.
               blockSection.set("recovery_cost", getDefaultRecoveryCost());
          }
           saveConfig(); // Guardar cambios en disco
      }

      /*
      * Establece una ubicación para un bloque global específico.
      * @param blockName Nombre del bloque.
      * @param setKey Clave de la ubicación ("location" o "set1"/"set2").
      * @param location La nueva ubicación.
      * @return true si se guardó con éxito, false si no se encontró el bloque o la sección.
      */
      public boolean setGlobalBlockLocation(String blockName, String setKey, Location location) {
          ConfigurationSection blockSection = getGlobalBlockConfigSection(blockName);
          if (blockSection == null) return false;

          // The location is written even for a public block, but only the file changes; the
          // in-memory endpoint cache keeps the old spot until a reload.
          LocationUtils.saveLocation(blockSection, setKey, location);
          saveConfig(); // Guardar cambio
          if (isGlobalBlockPublic(blockName) && (setKey.equals("set1") || setKey.equals("set2"))) {
              // El caché de endpoints públicos no se actualiza aquí; se avisa para recargar
              plugin.getLogger().warning("Ubicación modificada para bloque público '" + blockName + "'. Usa /lbs reload.");
          }
          return true;
      }

      /*
      * Elimina la entrada de un bloque global del archivo config.yml.
      * @param blockName Nombre del bloque a eliminar.
      * @return true si se eliminó, false si no existía.
      */
      public boolean deleteGlobalBlockEntry(String blockName) {
          // Read before the section is removed; afterwards it would always be false.
          boolean wasPublic = isGlobalBlockPublic(blockName);
          Location set1Loc = null, set2Loc = null;

          ConfigurationSection blockSection = getGlobalBlockConfigSection(blockName);
           if (blockSection == null) return false; // No existe

          // Locations must be read before config.set(..., null) removes the section, or the cache
          // entries could not be found.
          if(wasPublic) {
              // Cargar ubicaciones ANTES de borrar de config
              set1Loc = LocationUtils.loadLocation(blockSection, "set1");
              set2Loc = LocationUtils.loadLocation(blockSection, "set2");
          }

          config.set("global_blocks." + blockName, null); // Eliminar de memoria
          saveConfig();
          plugin.getLogger().info("Bloque global '" + blockName + "' eliminado de config.yml.");

          // Eliminar caché de endpoints si era público
          if (wasPublic) {
              boolean cleaned = false;
              if (set1Loc != null && set1Loc.getWorld() != null) {
                  // Cache keys are rebuilt from block coordinates with no yaw or pitch, so they
                  // match entries keyed the same way whatever the stored precision.
                  Location k1 = new Location(set1Loc.getWorld(), set1Loc.getBlockX(), set1Loc.getBlockY(), set1Loc.getBlockZ());
                  if (plugin.getPublicTeleportEndpoints().remove(k1) != null) cleaned = true;
              }
              if (set2Loc != null && set2Loc.getWorld() != null) {
                   Location k2 = new Location(set2Loc.getWorld(), set2Loc.getBlockX(), set2Loc.getBlockY(), set2Loc.getBlockZ());
                   if (plugin.getPublicTeleportEndpoints().remove(k2) != null) cleaned = true;
              }
              if (cleaned) plugin.getLogger().fine("Limpiado caché público para '" + blockName + "'.");
          }
          return true;
      }


     // --- Métodos para bloques personales ---

      /*
      * Obtiene la ConfigurationSection de definición para un ID de bloque personal.
      * @param pblockId ID del bloque personal (e.g., "meta", "base").
      * @return ConfigurationSection o null.
      */
     public ConfigurationSection getPersonalBlockDefinitionSection(String pblockId) {
          return config.getConfigurationSection("personal_block_definitions." + pblockId);
     }

       /*
       * Obtiene todos los IDs de los tipos de bloques personales definidos en config.yml.
       * @return Set de Strings con los IDs (e.g., "meta", "base").
       */
     public Set<String> getAllPersonalBlockIds() {
          ConfigurationSection s = config.getConfigurationSection("personal_block_definitions");
          return (s != null) ? s.getKeys(false) : Collections.emptySet();
     }

      /*
      * Obtiene el costo de compra para un tipo de bloque personal.
      * @param pblockId ID del tipo (e.g., "base").
      * @return Costo de compra (0 si no se encuentra).
      */
      public double getPersonalBlockBuyCost(String pblockId) {
         // A missing definition gives a cost of 0.0, so an unknown type reads as free.
         return config.getDouble("personal_block_definitions." + pblockId + ".buy_cost", 0.0);
     }

      /*
      * Obtiene el costo de recuperación para un tipo de bloque personal.
      * @param pblockId ID del tipo (e.g., "base").
      * @return Costo de recuperación.
      */
     public double getPersonalBlockRecoveryCost(String pblockId) {
         // Falls back to the general recovery cost when the type sets none.
         return config.getDouble("personal_block_definitions." + pblockId + ".recovery_cost", getDefaultRecoveryCost());
     }

      /*
      * Obtiene el material del item que representa a un tipo de bloque personal.
      * @param pblockId ID del tipo (e.g., "base").
      * @return Nombre del material o "STONE" por defecto.
      */
     public String getPersonalBlockGivenMaterial(String pblockId) {
         return config.getString("personal_block_definitions." + pblockId + ".given_item_material","STONE");
      }

      /*
      * Obtiene el nombre coloreado del item que representa a un tipo de bloque personal.
      * @param pblockId ID del tipo (e.g., "base").
      * @param setKey Clave del nombre dentro de la definición.
      * @return Nombre coloreado o un mensaje de error.
      */
     public String getPersonalBlockGivenItemName(String pblockId, String setKey) {
          return ColorUtils.colorize(config.getString("personal_block_definitions." + pblockId + "."+ setKey, "&cNombre Indefinido"));
     }

      /*
      * Obtiene la lista de lore coloreada para un tipo de bloque personal.
      * @param pblockId ID del tipo (e.g., "base").
      * @return Lista de Strings con las líneas de lore coloreadas.
      */
     public List<String> getPersonalBlockGivenItemLore(String pblockId) {
           // getStringList returns an empty list for a missing path, so the null branch does not
           // trigger for that case.
           List<String> lore = config.getStringList("personal_block_definitions." + pblockId + ".given_item_lore");
           return (lore == null) ? Collections.emptyList() :
                  lore.stream().map(ColorUtils::colorize).collect(Collectors.toList());
      }
}
