/*
 * Runs the plugin's enable and disable cycle and holds state that the rest of the plugin shares.
 * On enable it creates the data folders and builds every manager and GUI. It then fills three
 * block-coordinate lookup tables from per-player data files and from config, hooks a Vault
 * economy, and registers the command and the listeners, in that order. The tables, a per-player
 * teleport-immunity clock and a per-player memory of last used global blocks are concurrent maps.
 * They are exposed through getters, so listeners and managers read and change the same instances
 * that the cache methods here maintain.
 */
package com.norsarix.linkblocks;

import com.norsarix.linkblocks.commands.LinkBlocksCommand;
import com.norsarix.linkblocks.gui.GlobalBlocksGUI;
import com.norsarix.linkblocks.gui.LostBlocksGUI;
import com.norsarix.linkblocks.gui.PersonalBlocksGUI;
import com.norsarix.linkblocks.listeners.BlockBreakListener;
import com.norsarix.linkblocks.listeners.BlockPlaceListener;
import com.norsarix.linkblocks.listeners.InventoryClickListener;
import com.norsarix.linkblocks.listeners.PlayerDeathListener;
import com.norsarix.linkblocks.listeners.PlayerDropItemListener;
import com.norsarix.linkblocks.listeners.PlayerMoveListener;
import com.norsarix.linkblocks.listeners.PlayerQuitListener;
import com.norsarix.linkblocks.manager.BlockManager;
import com.norsarix.linkblocks.manager.CooldownManager;
import com.norsarix.linkblocks.manager.LostBlocksManager;
import com.norsarix.linkblocks.manager.MessageManager;
import com.norsarix.linkblocks.utils.ConfigManager;
import com.norsarix.linkblocks.utils.LocationUtils;
import com.norsarix.linkblocks.utils.PlayerDataManager;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps a static reference to the enabled plugin so that classes with no handle to it, such as
 * PluginKeys, can reach it through getInstance.
 */
public class Main extends JavaPlugin {

    /**
     * Set at the start of onEnable and nulled at the end of onDisable, so it is null outside the
     * enabled period.
     */
    private static Main instance;
    /**
     * Static so getEconomy works without an instance; it stays null until setupEconomy finds a
     * Vault provider, and onDisable resets it to null.
     */
    private static Economy economy = null;

    // Managers y GUIs
    private ConfigManager configManager;
    private PlayerDataManager playerDataManager;
    private MessageManager messageManager;
    private CooldownManager cooldownManager;
    private LostBlocksManager lostBlocksManager;
    private BlockManager blockManager;
    private GlobalBlocksGUI globalBlocksGUI;
    private PersonalBlocksGUI personalBlocksGUI;
    private LostBlocksGUI lostBlocksGUI;

    // *** CACHÉS ***
    // Caché Principal: Almacena los link blocks privados activos (globales y personales)
    private final Map<Location, BlockInfo> activeLinkBlocksCache = new ConcurrentHashMap<>();
    // Caché Retorno Privado:
    // Almacena ubicaciones exactas de los Set 2 de BLOQUES PRIVADOS GLOBALMENTE colocados
    private final Map<Location, String> globalReturnPointsCache = new ConcurrentHashMap<>();
    // *** Caché Teletransporte Público ***
    // Almacena ubicaciones exactas de BLOQUES PÚBLICOS y su destino
    private final Map<Location, PublicTeleportInfo> publicTeleportEndpoints = new ConcurrentHashMap<>();

    /**
     * Value of a public endpoint: the exact config location of the opposite set, which is not
     * rounded to a block, and the global block id the pair belongs to.
     */
    public record PublicTeleportInfo(Location targetLocation, String blockId) {}

    // Inmunidad/LastUsed
    private final Map<UUID, Long> teleportImmunity = new ConcurrentHashMap<>();
    /**
     * Length of the immunity window; for example, a grant at t=1000 ms keeps hasTeleportImmunity
     * true through 1749 and false from 1750.
     */
    private static final long IMMUNITY_DURATION_MS = 750;
    /**
     * Outer map keyed by player UUID; each inner map is a plain HashMap, created on first use,
     * from global block id to the last placed location used for it.
     */
    private final Map<UUID, Map<String, Location>> lastUsedGlobalBlock = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // Assigned first so that anything built below can call Main.getInstance(); PluginKeys
        // throws if its class is loaded while this is still null.
        instance = this;
        getLogger().info("===================================");
        getLogger().info("      LinkBlocks v" + getDescription().getVersion() + " Activándose ");
        getLogger().info("===================================");

        // Makes sure data/global-block and data/personal-blocks exist, since the cache loader
        // lists player files in those two folders.
        createPluginFolders();

        // Inicializar Managers
        configManager = new ConfigManager(this);
        // All managers are built before loadActiveBlocksCache, which returns early when the player
        // data or config manager is still null.
        playerDataManager = new PlayerDataManager(this);
        messageManager = new MessageManager(this);
        cooldownManager = new CooldownManager();
        lostBlocksManager = new LostBlocksManager(this);
        blockManager = new BlockManager(this);
        globalBlocksGUI = new GlobalBlocksGUI(this);
        personalBlocksGUI = new PersonalBlocksGUI(this);
        lostBlocksGUI = new LostBlocksGUI(this);

        // Cargar cachés
        loadActiveBlocksCache();

        // The caches are already loaded at this point, so a failed economy hook disables the
        // plugin after loading them; the command and listeners are then never registered.
        if (!setupEconomy()) {
            getLogger().severe("¡Vault no encontrado o no hay plugin de economía!");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // PlaceholderAPI is optional; if it is absent, only a warning is logged.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
             getLogger().info("PlaceholderAPI encontrado.");
        } else {
             getLogger().warning("PlaceholderAPI no encontrado.");
        }

        // getCommand returns null when the command is not declared in the plugin descriptor; the
        // resulting exception is caught here and disables the plugin.
        try {
            LinkBlocksCommand commandExecutor = new LinkBlocksCommand(this);
            getCommand("linkblocks").setExecutor(commandExecutor);
            getCommand("linkblocks").setTabCompleter(commandExecutor);
            getLogger().info("Comandos registrados.");
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Error al registrar comandos.", e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Listeners are registered last, so no event reaches them before the caches, economy and
        // command are set up.
        registerListeners();
        getLogger().info("Listeners registrados.");
        getLogger().info("LinkBlocks v" + getDescription().getVersion() + " activado correctamente.");
    }

    /**
     * Clears the three block caches and the immunity map and resets the static economy; instance
     * is nulled last so the log calls above run while it is still set.
     */
    @Override
    public void onDisable() {
         getLogger().info("===================================");
         getLogger().info("      LinkBlocks Desactivándose    ");
         getLogger().info("===================================");
         // Limpiar cachés
         activeLinkBlocksCache.clear();
         globalReturnPointsCache.clear();
         publicTeleportEndpoints.clear();
         teleportImmunity.clear();
         getLogger().info("Cachés de LinkBlocks limpiados.");
         economy = null;
         getLogger().info("LinkBlocks desactivado.");
         instance = null;
    }

    /**
     * Each listener gets this plugin and is registered under it, so Bukkit drops them together
     * when the plugin is disabled.
     */
    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new PlayerMoveListener(this), this);
        getServer().getPluginManager().registerEvents(new BlockPlaceListener(this), this);
        getServer().getPluginManager().registerEvents(new BlockBreakListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerDeathListener(this), this);
        getServer().getPluginManager().registerEvents(new InventoryClickListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerQuitListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerDropItemListener(this), this);
    }

    /**
     * mkdirs does nothing to a folder that already exists, so running this on each enable keeps
     * existing data files.
     */
    private void createPluginFolders() {
        if (!getDataFolder().exists()) getDataFolder().mkdirs();
        new File(getDataFolder(), "data").mkdirs();
        new File(getDataFolder(), "data/global-block").mkdirs();
        new File(getDataFolder(), "data/personal-blocks").mkdirs();
    }

    /**
     * Returns true only when the Vault plugin is present and its registered Economy provider is
     * non-null; each failure path logs its own reason.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) { getLogger().severe("Vault no encontrado."); return false; }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) { getLogger().severe("No se encontró proveedor de Economía compatible con Vault."); return false; }
        economy = rsp.getProvider();
        if(economy != null) { getLogger().info("Enganchado a la economía de Vault: " + economy.getName()); }
        else { getLogger().severe("Proveedor de economía de Vault es nulo."); }
        return economy != null;
    }

    /**
     * Carga los cachés iterando sobre jugadores que tienen datos guardados.
     * También carga los endpoints de teletransporte público.
     */
    public void loadActiveBlocksCache() {
        // Guards against calls made before onEnable has built the managers.
        if (playerDataManager == null || configManager == null) {
             getLogger().severe("Managers nulos al cargar caché."); return;
         }
        getLogger().info("Cargando cachés de LinkBlocks...");
        // All three caches are rebuilt from scratch, so a reload discards entries added at runtime
        // since the last load.
        activeLinkBlocksCache.clear();
        globalReturnPointsCache.clear();
        publicTeleportEndpoints.clear();

        // Iteración INEFICIENTE sobre los archivos de datos
        Set<UUID> playersWithData = getAllPlayerUUIDsWithData_Inefficient();
        int privateBlocksCount = 0;
        int privateReturnPointsCount = 0;
        int publicEndpointsCount = 0;

        // The UUIDs come from file names in both data folders; because they are kept in a Set, a
        // player with files in both folders is processed once.
        for (UUID uuid : playersWithData) {
            // Cargar Bloques PRIVADOS (+ poblar globalReturnPointsCache)
            for (String globalId : playerDataManager.getAllPlacedGlobalBlocks(uuid)) {
                if (configManager.isGlobalBlockPublic(globalId)) continue; // Los públicos se cargan más abajo
                // A null placed location is skipped without logging; a location whose world is not
                // loaded is skipped and logged as a warning.
                Location placedLoc = playerDataManager.getGlobalPlacedLocation(uuid, globalId);
                if (placedLoc != null && placedLoc.getWorld() != null) {
                    ConfigurationSection gConfig = configManager.getGlobalBlockConfigSection(globalId);
                    if (gConfig == null) continue;

                    // --- Cacheo del Bloque Privado ---
                    activeLinkBlocksCache.put(placedLoc, new BlockInfo(uuid, "global", globalId, null, placedLoc));
                    privateBlocksCount++;

                    // --- Poblamiento del Retorno Privado ---
                    Location set2Loc = LocationUtils.loadLocation(gConfig, "set2");
                    // The return key is the config's set2 rounded to whole-block coordinates; for
                    // example, (10.7, 64.0, -3.2) becomes (10, 64, -4) because getBlockX/Y/Z
                    // floor. Players who placed the same global id write the same key and value.
                    if (set2Loc != null && set2Loc.getWorld() != null) {
                        Location key = new Location(set2Loc.getWorld(), set2Loc.getBlockX(), set2Loc.getBlockY(), set2Loc.getBlockZ());
                        globalReturnPointsCache.put(key, globalId); // Añadir al cache de retorno privado
                        privateReturnPointsCount++;
                    }
                } else if (placedLoc != null) { getLogger().warning("Mundo no cargado (Bloque Privado Global): " + globalId + " / " + uuid); }
            }

            // Cargar Bloques PERSONALES
            for (String pBlockId : playerDataManager.getOwnedPersonalBlockIds(uuid)) {
                // Personal blocks whose definition is no longer in config are skipped entirely,
                // along with both of their saved sets.
                if (configManager.getPersonalBlockDefinitionSection(pBlockId) == null) continue;
                Location loc1 = playerDataManager.getPersonalLocation(uuid, pBlockId, "set1_location");
                Location loc2 = playerDataManager.getPersonalLocation(uuid, pBlockId, "set2_location");
                // Each personal block adds up to two entries, tagged set1 or set2 in BlockInfo;
                // each set is skipped on its own if its location is missing or its world is
                // unloaded.
                if (loc1 != null && loc1.getWorld() != null) { activeLinkBlocksCache.put(loc1, new BlockInfo(uuid, "personal", pBlockId, "set1", loc1)); privateBlocksCount++; } else if (loc1 != null) { getLogger().warning("Mundo no cargado (Bloque Personal Set1): " + pBlockId + " / " + uuid); }
                if (loc2 != null && loc2.getWorld() != null) { activeLinkBlocksCache.put(loc2, new BlockInfo(uuid, "personal", pBlockId, "set2", loc2)); privateBlocksCount++; } else if (loc2 != null) { getLogger().warning("Mundo no cargado (Bloque Personal Set2): " + pBlockId + " / " + uuid); }
            }
        } // Fin bucle jugadores

        // *** Cargar Endpoints PÚBLICOS ***
        // Iterar sobre TODOS los bloques globales definidos en la config
        for (String globalId : configManager.getAllGlobalBlockNames()) {
            // Public links are built from config alone, not from player files, so they load even
            // when no player has saved data.
            if (configManager.isGlobalBlockPublic(globalId)) {
                ConfigurationSection gConfig = configManager.getGlobalBlockConfigSection(globalId);
                 if (gConfig == null) continue;

                // Ubicaciones EXACTAS de set1 y set2 en la config
                Location set1Loc = LocationUtils.loadLocation(gConfig, "set1");
                Location set2Loc = LocationUtils.loadLocation(gConfig, "set2");

                // Both ends need loaded worlds; if only one end is valid, neither endpoint is
                // cached.
                if (set1Loc != null && set1Loc.getWorld() != null && set2Loc != null && set2Loc.getWorld() != null) {
                    // Normalizar claves a coordenadas de bloque
                    Location key1 = new Location(set1Loc.getWorld(), set1Loc.getBlockX(), set1Loc.getBlockY(), set1Loc.getBlockZ());
                    // Keys are rounded to block coordinates, but the stored targets keep the exact
                    // config positions, so a lookup by block finds the link while the destination
                    // keeps the saved precision.
                    Location key2 = new Location(set2Loc.getWorld(), set2Loc.getBlockX(), set2Loc.getBlockY(), set2Loc.getBlockZ());

                    // Mapear Set1 -> Destino Set2
                    publicTeleportEndpoints.put(key1, new PublicTeleportInfo(set2Loc, globalId));
                    // Mapear Set2 -> Destino Set1
                    publicTeleportEndpoints.put(key2, new PublicTeleportInfo(set1Loc, globalId));
                    // Counts endpoints, two per link; for example, three public blocks give 6
                    // here, and the summary log reports 3.
                    publicEndpointsCount += 2;
                    getLogger().fine(" -> Cargado endpoint público: " + globalId);
                } else {
                     getLogger().warning("Bloque público '" + globalId + "' sin set1/set2 válidos.");
                }
            }
        }

        getLogger().info("Cargados " + privateBlocksCount + " bloques privados, " + privateReturnPointsCount + " retornos privados, y " + (publicEndpointsCount / 2) + " enlaces públicos en cachés."); // publicEndpointsCount se divide por 2
    }

    /**
     * Añade un BLOQUE PRIVADO (global o personal) al caché activo y al caché de retorno (si es global).
     * Los bloques globales públicos se ignoran.
     */
    public void addLinkBlockToCache(Location placedLoc, BlockInfo info) {
        // Null input is ignored without logging.
        if (placedLoc == null || info == null) return;

        // *** IGNORAR SI ES PÚBLICO ***
        if ("global".equals(info.blockType) && configManager.isGlobalBlockPublic(info.blockId)) {
             // Public globals are kept in publicTeleportEndpoints, which loadActiveBlocksCache
             // fills; they are not added here.
             return;
        }

        // Cachear el bloque en si (sea SET1, SET2 o PERSONAL)
        activeLinkBlocksCache.put(placedLoc, info);
        getLogger().log(Level.FINE,"[CACHE] PUT Privado: {0}-{1} en {2},{3},{4}", new Object[]{info.blockType, info.blockId, placedLoc.getBlockX(), placedLoc.getBlockY(), placedLoc.getBlockZ()});

        // Si es un bloque GLOBAL, también necesitamos cachear su RETORNO
        if ("global".equals(info.blockType)) {
            // The return point comes from config set2, not from placedLoc, and is rounded the same
            // way as in loadActiveBlocksCache so both paths produce equal keys.
            ConfigurationSection gConfig = configManager.getGlobalBlockConfigSection(info.blockId);
            // With no config section, the block stays cached but gets no return point.
            if (gConfig == null) return;
            Location set2Loc = LocationUtils.loadLocation(gConfig, "set2");
            if (set2Loc != null && set2Loc.getWorld() != null) {
                Location key = new Location(set2Loc.getWorld(), set2Loc.getBlockX(), set2Loc.getBlockY(), set2Loc.getBlockZ());
                globalReturnPointsCache.put(key, info.blockId);
                getLogger().log(Level.FINE,"[CACHE] PUT Retorno Privado: {0} en {1},{2},{3}", new Object[]{info.blockId, key.getBlockX(), key.getBlockY(), key.getBlockZ()});
            }
        }
    }

    /**
     * Quita un bloque privado del caché activo y, si es global, su retorno
     * (solo si el retorno sigue apuntando a ese mismo bloque).
     */
    public void removeLinkBlockFromCache(Location placedLoc) {
        if (placedLoc == null) return;
        // placedLoc must equal the key used when the entry was added; a mismatch is not found and
        // is logged as a warning.
        BlockInfo removedInfo = activeLinkBlocksCache.remove(placedLoc);
        if (removedInfo == null) {
            getLogger().log(Level.WARNING,"[CACHE] REMOVE fallido (no encontrado): {0},{1},{2}", new Object[]{placedLoc.getBlockX(), placedLoc.getBlockY(), placedLoc.getBlockZ()});
            return;
        }
        getLogger().log(Level.FINE,"[CACHE] REMOVE Privado: {0}-{1} en {2},{3},{4}", new Object[]{removedInfo.blockType, removedInfo.blockId, placedLoc.getBlockX(), placedLoc.getBlockY(), placedLoc.getBlockZ()});

        if ("global".equals(removedInfo.blockType)) {
            ConfigurationSection gConfig = configManager.getGlobalBlockConfigSection(removedInfo.blockId);
            if (gConfig == null) return;
            Location set2Loc = LocationUtils.loadLocation(gConfig, "set2");
            if (set2Loc != null && set2Loc.getWorld() != null) {
                Location key = new Location(set2Loc.getWorld(), set2Loc.getBlockX(), set2Loc.getBlockY(), set2Loc.getBlockZ());
                // Removes the return key only while it still names this block id, so a set2 key
                // that another global block has since claimed is kept.
                if (removedInfo.blockId.equals(globalReturnPointsCache.get(key))) {
                    globalReturnPointsCache.remove(key);
                    getLogger().log(Level.FINE,"[CACHE] REMOVE Retorno Privado: {0} en {1},{2},{3}", new Object[]{removedInfo.blockId, key.getBlockX(), key.getBlockY(), key.getBlockZ()});
                }
            }
        }
    }

    /**
     * Returns the live map rather than a copy, so changes through it are seen by
     * setLastUsedGlobalBlock and getLastUsedGlobalBlock.
     */
    public Map<UUID, Map<String, Location>> getLastUsedGlobalBlockMap() {
        return lastUsedGlobalBlock;
    }

    /**
     * Guarda, por jugador y por identificador de bloque global, la última ubicación colocada usada.
     * @param player jugador
     * @param blockId identificador del bloque global
     * @param placedLocation Ubicación colocada
     */
    public void setLastUsedGlobalBlock(Player player, String blockId, Location placedLocation) {
        // Any null argument makes this a no-op; a repeat call for the same player and id replaces
        // the earlier location.
        if (player == null || blockId == null || placedLocation == null) return;
        lastUsedGlobalBlock.computeIfAbsent(player.getUniqueId(), k -> new HashMap<>())
                           .put(blockId, placedLocation);
    }

    /**
     * Returns null for null input, for a player with no record, or for an id that was never
     * stored.
     */
    public Location getLastUsedGlobalBlock(Player player, String blockId) {
        if (player == null || blockId == null) return null;
        Map<String, Location> playerMap = lastUsedGlobalBlock.get(player.getUniqueId());
        return (playerMap != null) ? playerMap.get(blockId) : null;
    }

    public void clearPlayerLastUsed(UUID playerUUID) {
        if (playerUUID != null) lastUsedGlobalBlock.remove(playerUUID);
    }

    public void grantTeleportImmunity(Player player) {
        // Stores an absolute expiry time; a second grant replaces the old expiry instead of
        // extending it.
        if (player != null) teleportImmunity.put(player.getUniqueId(), System.currentTimeMillis() + IMMUNITY_DURATION_MS);
    }

    public boolean hasTeleportImmunity(Player player) {
        if (player == null) return false; Long expiry = teleportImmunity.get(player.getUniqueId());
        // An expired entry is removed lazily, on the first check at or after its expiry instant.
        if (expiry == null) return false; if (System.currentTimeMillis() >= expiry) { teleportImmunity.remove(player.getUniqueId()); return false; } return true;
    }

    public void clearPlayerImmunity(UUID playerUUID) {
         if (playerUUID != null) teleportImmunity.remove(playerUUID);
    }

    // --- GETTERS ---
    public static Main getInstance() { return instance; }
    /**
     * Null until setupEconomy succeeds, and null again after onDisable.
     */
    public static Economy getEconomy() { return economy; }
    public ConfigManager getConfigManager() { return configManager; }
    public PlayerDataManager getPlayerDataManager() { return playerDataManager; }
    public MessageManager getMessageManager() {return messageManager; }
    public CooldownManager getCooldownManager() { return cooldownManager; }
    public LostBlocksManager getLostBlocksManager() { return lostBlocksManager; }
    public BlockManager getBlockManager() { return blockManager; }
    public GlobalBlocksGUI getGlobalBlocksGUI() { return globalBlocksGUI; }
    public PersonalBlocksGUI getPersonalBlocksGUI() { return personalBlocksGUI; }
    public LostBlocksGUI getLostBlocksGUI() { return lostBlocksGUI; }
    /**
     * These getters return the live concurrent maps shared by the listeners and by the cache
     * methods above.
     */
    public Map<Location, BlockInfo> getActiveLinkBlocksCache() { return activeLinkBlocksCache; }
    public Map<Location, String> getGlobalReturnPointsCache() { return globalReturnPointsCache; }
    public Map<Location, PublicTeleportInfo> getPublicTeleportEndpoints() { return publicTeleportEndpoints; }


    // --- Auxiliar para Obtener UUIDs (INEFICIENTE: lista los archivos de datos) ---
    private Set<UUID> getAllPlayerUUIDsWithData_Inefficient() { Set<UUID> uuids = new HashSet<>(); File globalDir = new File(getDataFolder(), "data/global-block"); File personalDir = new File(getDataFolder(), "data/personal-blocks"); try { File[] gFiles = globalDir.exists() && globalDir.isDirectory() ? globalDir.listFiles((d, n) -> n.endsWith(".yml")) : null; if (gFiles != null) { for(File f : gFiles) { try {uuids.add(UUID.fromString(f.getName().replace(".yml", "")));} catch(Exception e){} } } File[] pFiles = personalDir.exists() && personalDir.isDirectory() ? personalDir.listFiles((d, n) -> n.endsWith(".yml")) : null; if (pFiles != null) { for(File f : pFiles) { try {uuids.add(UUID.fromString(f.getName().replace(".yml", "")));} catch(Exception e){} } } } catch (Exception e) { getLogger().log(Level.WARNING, "Error listando archivos de datos para caché",e);} getLogger().fine("Encontrados " + uuids.size() + " UUIDs con posibles datos."); return uuids; }

    // --- Clase interna BlockInfo ---
    public static class BlockInfo { public final UUID ownerUUID; public final String blockType, blockId, personalSetType; public final Location placedLocation; public BlockInfo(UUID ownerUUID, String blockType, String blockId, String personalSetType, Location placedLocation) { this.ownerUUID=ownerUUID; this.blockType=blockType; this.blockId=blockId; this.personalSetType=personalSetType; this.placedLocation=placedLocation; } }
}
