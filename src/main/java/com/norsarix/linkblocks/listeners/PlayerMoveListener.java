/*
 * Teleports players who step into a new block position, checking three plugin caches in a fixed
 * order: link blocks under the feet, then public teleport endpoints at the feet, then return
 * points at the feet. The first match wins. Each handler checks access and a per-player cooldown
 * keyed by block id, then resolves a destination and plays departure effects at the old spot. On a
 * successful teleport it plays arrival effects, grants teleport immunity and starts the cooldown.
 * Moves made while immune return early, so landing on another link spot does not chain into a
 * second jump. Private global teleports record the block the player stepped on so a later return
 * can go back to it.
 */
package com.norsarix.linkblocks.listeners;

import com.norsarix.linkblocks.Main;
import com.norsarix.linkblocks.manager.CooldownManager;
import com.norsarix.linkblocks.manager.MessageManager;
import com.norsarix.linkblocks.utils.ConfigManager;
import com.norsarix.linkblocks.utils.LocationUtils;
import com.norsarix.linkblocks.utils.PermissionChecker;
import com.norsarix.linkblocks.utils.PlayerDataManager;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class PlayerMoveListener implements Listener {

    private final Main plugin;
    private final PlayerDataManager playerDataManager;
    private final ConfigManager configManager;
    private final MessageManager messageManager;
    private final CooldownManager cooldownManager;

    /**
     * Managers are read once here, so the plugin must have built them before this listener is
     * constructed. Any null one aborts construction with IllegalStateException rather than failing
     * later inside a move event.
     */
    public PlayerMoveListener(Main plugin) {
        this.plugin = plugin;
        this.playerDataManager = plugin.getPlayerDataManager();
        this.configManager = plugin.getConfigManager();
        this.messageManager = plugin.getMessageManager();
        this.cooldownManager = plugin.getCooldownManager();

        if (this.playerDataManager == null || this.configManager == null || this.messageManager == null || this.cooldownManager == null) {
            throw new IllegalStateException("Uno o más managers no están inicializados para PlayerMoveListener");
         }
     }

    /**
     * ignoreCancelled = true skips moves that another listener has already cancelled.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location from = event.getFrom();
        Location to = event.getTo();

        // Salir si no se movió
        if (from.equals(to)) return;

        // Salir si tiene inmunidad
        if (plugin.hasTeleportImmunity(player)) return;

        // Salir si no cambió de bloque visualmente
        if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY() && from.getBlockZ() == to.getBlockZ() && Objects.equals(from.getWorld(), to.getWorld()))
         {
            // Rotation-only moves and moves inside the same block end here. For example, x going
            // from 10.2 to 10.8 stays in block 10. The world comparison is needed because equal
            // block coordinates in two worlds are different places.
            return;
         }

        // Comprobar bloque debajo y tipos de link block
        Location blockBelowLocation = to.clone().subtract(0, 1, 0).getBlock().getLocation();
        // Two lookup keys are built. The link-block cache is keyed by the block one below the
        // feet, while endpoints and return points are keyed by the block the feet occupy. Both
        // keys have zero yaw and pitch, because Location equality also compares rotation and the
        // player's facing must not change the lookup.
        Location playerBlockLocationKey = new Location(to.getWorld(), to.getBlockX(), to.getBlockY(), to.getBlockZ());

        // A link block below takes priority over an endpoint or return point at the same spot.
        // Each branch returns, so at most one teleport happens per move.
        Main.BlockInfo blockInfoBelow = plugin.getActiveLinkBlocksCache().get(blockBelowLocation);
        if (blockInfoBelow != null) {
            handleBlockStep(player, blockInfoBelow);
            return;
        }

        Main.PublicTeleportInfo publicInfo = plugin.getPublicTeleportEndpoints().get(playerBlockLocationKey);
        if (publicInfo != null) {
            handlePublicTeleport(player, publicInfo);
            return;
        }

        // A return point whose global block is public is skipped without a message, but it still
        // returns, so nothing further runs.
        String globalBlockIdAtReturn = plugin.getGlobalReturnPointsCache().get(playerBlockLocationKey);
        if (globalBlockIdAtReturn != null) {
            // Solo llamar si el bloque NO es público
            if (!configManager.isGlobalBlockPublic(globalBlockIdAtReturn)) {
                handleGlobalReturn(player, globalBlockIdAtReturn, playerBlockLocationKey);
            }
            return;
        }

        // Si no pisó ningún bloque relevante, no hacer nada.
    }

    /** Decide qué tipo de bloque se usó y llama al handler correspondiente. */
    private void handleBlockStep(Player player, Main.BlockInfo blockInfo) {
        // Public global blocks are handled only through the endpoint cache, so stepping on one
        // here does nothing. Block types other than "global" and "personal" also fall through with
        // no effect.
        if (blockInfo == null) return;

        // Salir si es público
        if ("global".equals(blockInfo.blockType) && configManager.isGlobalBlockPublic(blockInfo.blockId)) {
             return;
        }

        // Llama al handler según el tipo
        if ("global".equals(blockInfo.blockType)) {
            // Pasamos la ubicación colocada para guardarla si teletransporta
            handleGlobalTeleport(player, blockInfo.ownerUUID, blockInfo.blockId, blockInfo.placedLocation);
        } else if ("personal".equals(blockInfo.blockType)) {
            // handlePersonal no necesita ubicación colocada para guardarla
            handlePersonalTeleport(player, blockInfo.ownerUUID, blockInfo.blockId, blockInfo.personalSetType);
        }
    }


    // --- Handlers de Teletransporte ---

    /** Maneja el teletransporte a un bloque global PRIVADO. Llama a guardar el último bloque usado. */
    private void handleGlobalTeleport(Player player, UUID ownerUUID, String blockId, Location placedBlockLocation) {
        // 1. Comprobar permiso
        boolean canUse = player.getUniqueId().equals(ownerUUID) || player.hasPermission("linkblocks.admin.bypass.global");
        // Access goes to the owner or a holder of the global bypass permission; anyone else is
        // checked against the block's friend list by UUID string. A failed lookup is logged and
        // leaves access denied. A denied player gets no message.
        if (!canUse) {
            try {
                canUse = playerDataManager.getGlobalFriends(ownerUUID, blockId).contains(player.getUniqueId().toString());
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Error comprobando amigos (Global TP): " + ownerUUID + "/" + blockId, e);
            }
        }
        if (!canUse) {
             return;
        }

        // 2. Comprobar Cooldown Global
        int globalCooldown = configManager.getGlobalBlockCooldown();
        // The cooldown key is player plus block id, not the placed location. Every placed copy of
        // one global id, its public endpoints and its return teleport therefore share one
        // cooldown. A configured value of 0 or less disables both the check and the set.
        if (globalCooldown > 0 && cooldownManager.isOnCooldown(player.getUniqueId(), blockId)) {
            long remaining = cooldownManager.getRemainingCooldownSeconds(player.getUniqueId(), blockId);
            messageManager.sendMessage(player, "teleport_global_cooldown", "%time%", String.valueOf(remaining));
            return;
        }

        // 3. Obtener destino de la configuración
        ConfigurationSection globalConfig = configManager.getGlobalBlockConfigSection(blockId);
        if (globalConfig == null) {
            messageManager.sendMessage(player, "teleport.error.config_missing", "%block%", blockId);
            return;
        }
        // The destination is the block's "set1" config location, used without the half-block
        // centering that the other handlers apply.
        Location destination = LocationUtils.loadLocation(globalConfig, "set1"); // Usa LocationUtils
        if (destination == null) {
            messageManager.sendMessage(player, "teleport.global.missing_set1", "%block%", blockId);
            return;
        }

        // 4. Efectos y Teletransporte
        playTeleportSound(player.getLocation(), "departure");
        // Departure effects play at the old position before the teleport, with particles raised
        // one block to about body height.
        spawnTeleportParticle(player.getLocation().add(0, 1, 0), "departure");
        boolean success = player.teleport(destination);

        if (success) {
            messageManager.sendMessage(player, "teleport_success");
            // After a successful teleport, getLocation() is the new position, so arrival effects
            // play at the destination.
            playTeleportSound(player.getLocation(), "arrival");
            spawnTeleportParticle(player.getLocation().add(0, 1, 0), "arrival");
            // Immunity makes onPlayerMove ignore this player's next moves, which stops the arrival
            // spot from triggering a teleport straight back.
            plugin.grantTeleportImmunity(player); // Otorga inmunidad anti-rebote

            // 5. Actualizar Cooldowns y Estado
            if (globalCooldown > 0) {
                cooldownManager.setCooldown(player.getUniqueId(), blockId, globalCooldown);
            }
            // Guarda el último bloque global privado USADO (necesario para el TP de retorno)
            plugin.setLastUsedGlobalBlock(player, blockId, placedBlockLocation);
        } else {
            messageManager.sendMessage(player, "teleport.error.failed");
            // A failed teleport sets no cooldown, grants no immunity and records nothing, so the
            // next move can retry.
            plugin.getLogger().warning("player.teleport() falló para global privado " + blockId + " desde " + placedBlockLocation);
        }
    }

    /** Maneja el teletransporte entre los SETs de un bloque personal. */
    private void handlePersonalTeleport(Player player, UUID ownerUUID, String pBlockId, String currentSetType) {
        // Without a set type, the other set cannot be chosen, so nothing happens.
        if (currentSetType == null) return; // Seguridad

        // 1. Comprobar Permiso
        boolean isOwner = player.getUniqueId().equals(ownerUUID);
        boolean isAdmin = player.hasPermission("linkblocks.admin.bypass.personal");
        boolean canUse = isOwner || isAdmin;
        if (!canUse) {
            try {
                List<String> friends = playerDataManager.getPersonalFriends(ownerUUID, pBlockId);
                // The friend list is null-checked here; a null list or a lookup error both leave
                // access denied.
                canUse = friends != null && friends.contains(player.getUniqueId().toString());
            } catch (Exception e) {
                 plugin.getLogger().log(Level.WARNING, "Error check amigos personal: " + ownerUUID + "/" + pBlockId, e);
            }
        }
        if (!canUse) {
             return;
        }

        // 2. Comprobar Cooldown (Dinámico)
        int cooldown = PermissionChecker.getPlayerPersonalCooldown(player, configManager);
        if (cooldown > 0 && cooldownManager.isOnCooldown(player.getUniqueId(), pBlockId)) {
            long remaining = cooldownManager.getRemainingCooldownSeconds(player.getUniqueId(), pBlockId);
            messageManager.sendMessage(player, "teleport_cooldown", "%time%", String.valueOf(remaining));
            return;
        }

        // 3. Obtener Destino (el otro set)
        String targetSetKey = currentSetType.equals("set1") ? "set2_location" : "set1_location";
        Location targetLoc = playerDataManager.getPersonalLocation(ownerUUID, pBlockId, targetSetKey);
        if (targetLoc == null) {
             messageManager.sendMessage(player, "teleport.personal.missing_other_set", "%block%", pBlockId);
            return;
        }

        // 4. Efectos y Teletransporte
        Location safeTarget = targetLoc.clone().add(0.5, 1.05, 0.5);
        // Mantener rotación original del jugador
        safeTarget.setYaw(player.getLocation().getYaw());
        safeTarget.setPitch(player.getLocation().getPitch());

        playTeleportSound(player.getLocation(), "departure");
        spawnTeleportParticle(player.getLocation().add(0, 1, 0), "departure");
        boolean success = player.teleport(safeTarget);

        if (success) {
            messageManager.sendMessage(player, "teleport_success");
            playTeleportSound(player.getLocation(), "arrival");
            spawnTeleportParticle(player.getLocation().add(0, 1, 0), "arrival");
            plugin.grantTeleportImmunity(player);

            // 5. Actualizar Cooldown del bloque personal
            if (cooldown > 0) {
                cooldownManager.setCooldown(player.getUniqueId(), pBlockId, cooldown);
            }
        } else {
            messageManager.sendMessage(player, "teleport.error.failed");
             plugin.getLogger().warning("player.teleport() falló para personal " + pBlockId);
        }
    }

    /**
     * Maneja el teletransporte a un punto público global (detectado por la caché).
     * Usa los datos (bloque destino y location) que ya estan en la caché.
     */
    private void handlePublicTeleport(Player player, Main.PublicTeleportInfo publicInfo) {
        // There is no access check here: anyone reaching a public endpoint may use it, limited
        // only by the cooldown. A null entry is logged and ignored.
        if (publicInfo == null || publicInfo.targetLocation() == null || publicInfo.blockId() == null) {
             plugin.getLogger().warning("handlePublicTeleport llamado con info nula!");
             return;
        }
        Location targetLocation = publicInfo.targetLocation();
        String blockId = publicInfo.blockId(); // ID del bloque de config

        // 1. Comprobar Cooldown Global
        int globalCooldown = configManager.getGlobalBlockCooldown();
        if (globalCooldown > 0 && cooldownManager.isOnCooldown(player.getUniqueId(), blockId)) {
            long remaining = cooldownManager.getRemainingCooldownSeconds(player.getUniqueId(), blockId);
            messageManager.sendMessage(player, "teleport_global_cooldown", "%time%", String.valueOf(remaining));
            return;
        }

        // 2. Efectos y Teletransporte
        Location safeTarget = targetLocation.clone().add(0.5, 1.05, 0.5);
        safeTarget.setYaw(player.getLocation().getYaw());
        safeTarget.setPitch(player.getLocation().getPitch());

        playTeleportSound(player.getLocation(), "departure");
        spawnTeleportParticle(player.getLocation().add(0, 1, 0), "departure");

        boolean success = player.teleport(safeTarget);

        if (success) {
            messageManager.sendMessage(player, "teleport_success");
            playTeleportSound(player.getLocation(), "arrival");
            spawnTeleportParticle(player.getLocation().add(0, 1, 0), "arrival");
            plugin.grantTeleportImmunity(player);

            // 3. Actualizar Cooldown Global
            if (globalCooldown > 0) {
                // No last-used block is recorded, so public trips never become return
                // destinations.
                cooldownManager.setCooldown(player.getUniqueId(), blockId, globalCooldown);
            }
            // NO guardar último bloque
        } else {
            messageManager.sendMessage(player, "teleport.error.failed");
            plugin.getLogger().warning("¡TP público falló para " + player.getName() + " usando bloque " + blockId + "!");
        }
    }

    /**
     * Maneja el teletransporte de retorno a un bloque global PRIVADO.
     * El destino es el último bloque global usado por el jugador o, si no es válido,
     * el primer bloque colocado con ese ID al que el jugador tenga acceso.
     */
    private void handleGlobalReturn(Player player, String globalBlockId, Location returnPointLocation) {
        Location targetPlacedLocation = null; // Ubicación del bloque global a donde volver

        // 1. Intentar obtener de lastUsedGlobalBlocks
        Location lastUsedLoc = plugin.getLastUsedGlobalBlock(player, globalBlockId);
        if (lastUsedLoc != null) {
            Main.BlockInfo infoAtLastUsed = plugin.getActiveLinkBlocksCache().get(lastUsedLoc);
            if (infoAtLastUsed != null && infoAtLastUsed.blockId.equals(globalBlockId) && !configManager.isGlobalBlockPublic(globalBlockId)) {
                boolean hasPermission = false;

                if (player.getUniqueId().equals(infoAtLastUsed.ownerUUID)) {
                    hasPermission = true;
                } else if (player.hasPermission("linkblocks.admin.bypass.global")) {
                    hasPermission = true;
                } else {
                    try { hasPermission = playerDataManager.getGlobalFriends(infoAtLastUsed.ownerUUID, globalBlockId).contains(player.getUniqueId().toString());
                    } catch (Exception e) { /* Ignorar error aquí, se intentará fallback */ }
                }
                
                if (hasPermission) {
                    targetPlacedLocation = lastUsedLoc;
                }
            }
        }

        // 2. Fallback
        if (targetPlacedLocation == null) {
            // The fallback scans every active link block and takes the first private global block
            // with this id that the player may use. When several qualify, the cache's iteration
            // order decides which. Lookup errors are logged and the scan continues.
            for (Main.BlockInfo info : plugin.getActiveLinkBlocksCache().values()) {
                if ("global".equals(info.blockType) && info.blockId.equals(globalBlockId) && !configManager.isGlobalBlockPublic(globalBlockId)) {
                    boolean hasPermission = false;

                    if (player.getUniqueId().equals(info.ownerUUID)) {
                        hasPermission = true;
                    } else if (player.hasPermission("linkblocks.admin.bypass.global")) {
                        hasPermission = true;
                    } else {
                        try { hasPermission = playerDataManager.getGlobalFriends(info.ownerUUID, globalBlockId).contains(player.getUniqueId().toString());
                        } catch (Exception e) { plugin.getLogger().log(Level.WARNING, "Error check amigos retorno fallback: " + info.ownerUUID + "/" + globalBlockId, e); }
                    }
                    
                    if (hasPermission) {
                        targetPlacedLocation = info.placedLocation;
                        break;
                    }
                }
            }
        }

        if (targetPlacedLocation == null) {
            // With no reachable block, the return point does nothing and shows no message.
            return; // No hay destino válido
        }

        // 3. Comprobar Cooldown Global
        int globalCooldown = configManager.getGlobalBlockCooldown();
        if (globalCooldown > 0 && cooldownManager.isOnCooldown(player.getUniqueId(), globalBlockId)) {
            long remaining = cooldownManager.getRemainingCooldownSeconds(player.getUniqueId(), globalBlockId);
            messageManager.sendMessage(player, "teleport_global_cooldown", "%time%", String.valueOf(remaining));
            return;
        }

        // 4. Calcular Ubicación Final y Efectos
        Location safeTarget = targetPlacedLocation.clone().add(0.5, 1.05, 0.5);
        safeTarget.setYaw(player.getLocation().getYaw());
        safeTarget.setPitch(player.getLocation().getPitch());

        // Return-specific effect keys are used only when they are configured; otherwise the normal
        // departure key is used. Sound and particles are probed separately, so either can fall
        // back on its own.
        String departureSound = configManager.getSoundName("return_departure") != null ? "return_departure" : "departure";
        String departureParticle = configManager.getParticleConfig("return_departure") != null ? "return_departure" : "departure";
        playTeleportSound(player.getLocation(), departureSound);
        spawnTeleportParticle(player.getLocation().add(0, 1, 0), departureParticle);

        boolean success = player.teleport(safeTarget);

        if (success) {
            messageManager.sendMessage(player, "teleport_return");
            String arrivalSound = configManager.getSoundName("return_arrival") != null ? "return_arrival" : "arrival";
            String arrivalParticle = configManager.getParticleConfig("return_arrival") != null ? "return_arrival" : "arrival";
            playTeleportSound(player.getLocation(), arrivalSound);
            spawnTeleportParticle(player.getLocation().add(0, 1, 0), arrivalParticle);
            plugin.grantTeleportImmunity(player);

            // The last-used record is kept, so repeated returns go to the same block while it
            // stays valid.
            if (globalCooldown > 0) {
                cooldownManager.setCooldown(player.getUniqueId(), globalBlockId, globalCooldown);
            }
            // NO limpiar lastUsedGlobalBlocks
        } else {
            messageManager.sendMessage(player, "teleport.error.failed");
            plugin.getLogger().warning("¡TP de retorno falló! Player: " + player.getName() + ", Block: " + globalBlockId);
        }
    }


     // --- Métodos de Sonido y Partícula ---

     /** Reproduce el sonido configurado para una acción específica (key). */
     private void playTeleportSound(Location location, String configKey) {
         // It returns silently when there is no world, sounds are disabled or no name is
         // configured for the key. The name is upper-cased before Sound.valueOf, so lower-case
         // config names match. An unknown name raises IllegalArgumentException, which is logged
         // with the key and name. Volume and pitch are shared by all keys.
         if (location == null || location.getWorld() == null || !configManager.isSoundsEnabled()) return;
         String soundName = null;
         try {
             soundName = configManager.getSoundName(configKey);
             if (soundName == null || soundName.isEmpty()) return;

             Sound sound = Sound.valueOf(soundName.toUpperCase());
             location.getWorld().playSound(location, sound, configManager.getSoundVolume(), configManager.getSoundPitch());
         } catch (IllegalArgumentException e) {
              plugin.getLogger().warning("Sonido inválido ('" + configKey + "': '" + soundName + "')");
         } catch (Exception e) {
             plugin.getLogger().log(Level.WARNING, "Error reproduciendo sonido '" + configKey + "'", e);
         }
     }

     /** Crea el efecto de partículas configurado para una acción específica (key). */
     private void spawnTeleportParticle(Location location, String configKey) {
         // A missing section for the key means no particle and no warning, but a section without
         // "type" logs a warning. Defaults are 10 particles, 0.5 offsets and speed 0, and a count
         // of 0 or less disables the effect.
         if (location == null || location.getWorld() == null || !configManager.isParticlesEnabled()) return;
         ConfigurationSection pConfig = null;
         String typeName = null;
         try {
             pConfig = configManager.getParticleConfig(configKey);
             if (pConfig == null) return;

             typeName = pConfig.getString("type");
             if (typeName == null || typeName.isEmpty()) {
                 plugin.getLogger().warning("Tipo partícula faltante para '" + configKey + "'");
                 return;
             }
             Particle particle = Particle.valueOf(typeName.toUpperCase());

             int count = pConfig.getInt("count", 10);
             if (count <= 0) return;
             double oX = pConfig.getDouble("offset_x", 0.5);
             double oY = pConfig.getDouble("offset_y", 0.5);
             double oZ = pConfig.getDouble("offset_z", 0.5);
             double speed = pConfig.getDouble("speed", 0.0);
             Object data = null; // Sin datos extra de partícula

             // No extra particle data is passed. Any exception spawnParticle raises is caught
             // below and logged.
             location.getWorld().spawnParticle(particle, location, count, oX, oY, oZ, speed, data);
         } catch (IllegalArgumentException e) {
              // Both the type lookup and spawnParticle can reach this branch, and both are
              // reported as an invalid particle.
              plugin.getLogger().warning("Partícula inválida ('" + configKey + "': '" + typeName + "')");
         } catch (Exception e) {
             plugin.getLogger().log(Level.WARNING, "Error generando partícula '" + configKey + "'", e);
         }
     }
 }
