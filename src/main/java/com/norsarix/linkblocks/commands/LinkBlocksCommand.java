/*
 * Parses the word typed after the base command and routes it. Help, "public create", reload and
 * list are resolved first, and reload and list also work from the console. Every other subcommand
 * needs a player: it is looked up in the help table, checked against that entry's permission, and
 * passed to a handler or a GUI. The same help table feeds the help listing, the permission gate
 * and tab completion, so adding a subcommand means adding both a table entry and a switch case.
 * Handlers validate arguments in a fixed order, reply through message keys, and write changes
 * through the config and player-data managers.
 */
package com.norsarix.linkblocks.commands;

import com.norsarix.linkblocks.Main;
import com.norsarix.linkblocks.gui.GlobalBlocksGUI;
import com.norsarix.linkblocks.gui.LostBlocksGUI;
import com.norsarix.linkblocks.gui.MyBlocksGUI;
import com.norsarix.linkblocks.gui.PersonalBlocksGUI;
import com.norsarix.linkblocks.manager.BlockManager;
import com.norsarix.linkblocks.manager.MessageManager;
import com.norsarix.linkblocks.utils.ColorUtils;
import com.norsarix.linkblocks.utils.ConfigManager;
import com.norsarix.linkblocks.utils.PlayerDataManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Clase principal para manejar los comandos del plugin '/linkblocks' o '/lbs'.
 * Controla los subcomandos relacionados con la gestión de bloques globales y personales,
 * así como la interacción con la GUI y las dependencias necesarias.
 */
public class LinkBlocksCommand implements CommandExecutor, TabCompleter {
    /**
     * Main plugin instance. It is used for logging, for the version shown in the help header, and
     * for the reload calls that reach the lost-blocks manager and the active block cache.
     */
    private final Main plugin;
    /**
     * Source of global block definitions: the set of names, the public flag, each block's config
     * section, and creation, deletion and set1/set2 locations.
     */
    private final ConfigManager configManager;
    /**
     * Per-player data: owned personal block IDs, friend lists of global and personal blocks, and
     * where each player placed a global block.
     */
    private final PlayerDataManager playerDataManager;
    /**
     * Turns message keys plus placeholder/value pairs into text sent to players or the console; it
     * also sends raw text.
     */
    private final MessageManager messageManager;
    private final BlockManager blockManager;
    private final GlobalBlocksGUI globalBlocksGUI;
    private final PersonalBlocksGUI personalBlocksGUI;
    private final LostBlocksGUI lostBlocksGUI;
    /**
     * Built by this class in the constructor rather than taken from the plugin.
     */
    private final MyBlocksGUI myBlocksGUI;

    /**
     * Keyed by lower-case subcommand. LinkedHashMap keeps insertion order, so the help listing
     * follows the order used in populateHelpCommands. onCommand's lookup, displayHelp and
     * onTabComplete all read this map.
     */
    private final Map<String, HelpInfo> helpCommands = new LinkedHashMap<>();

    /**
     * Constructor de la clase LinkBlocksCommand.
     *
     * @param plugin instancia principal del plugin.
     */
    public LinkBlocksCommand(Main plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.playerDataManager = plugin.getPlayerDataManager();
        this.messageManager = plugin.getMessageManager();
        this.blockManager = plugin.getBlockManager();
        this.globalBlocksGUI = plugin.getGlobalBlocksGUI();
        this.personalBlocksGUI = plugin.getPersonalBlocksGUI();
        this.lostBlocksGUI = plugin.getLostBlocksGUI();
        this.myBlocksGUI = new MyBlocksGUI(plugin);

        // Stops construction with an IllegalStateException if any dependency fetched from the
        // plugin is null, instead of a NullPointerException later inside a subcommand. myBlocksGUI
        // is not checked because it was created on the line above.
        if (this.configManager == null || this.playerDataManager == null || this.messageManager == null || this.blockManager == null || this.globalBlocksGUI == null || this.personalBlocksGUI == null || this.lostBlocksGUI == null) {
            throw new IllegalStateException("Una o más dependencias son nulas para LinkBlocksCommand");
        }
        // Must run before the first onCommand or onTabComplete call, since both rely on the table
        // being complete.
        populateHelpCommands();
    }

    /**
     * Rellena la lista de comandos disponibles con su información asociada.
     */
    private void populateHelpCommands() {
        // Each entry holds three things: the syntax shown after the label, the message key of its
        // description, and the permission that gates it in help, dispatch and completion. Entries
        // under linkblocks.admin belong to administrators; entries under linkblocks.command are
        // player commands.
        helpCommands.put("create", new HelpInfo("create <name>", "help.description.create", "linkblocks.admin.create"));
        // The underscore marks a two-word command. onTabComplete splits "public_create" at the
        // underscore and offers "public" as the first word. onCommand handles "public create"
        // before it ever consults this table.
        helpCommands.put("public_create", new HelpInfo("public create <name>", "help.description.public_create", "linkblocks.admin.public.create"));
        helpCommands.put("delete", new HelpInfo("delete <name>", "help.description.delete", "linkblocks.admin.delete"));
        helpCommands.put("set1", new HelpInfo("set1 <name>", "help.description.set1", "linkblocks.admin.set1"));
        helpCommands.put("set2", new HelpInfo("set2 <name>", "help.description.set2", "linkblocks.admin.set2"));
        helpCommands.put("give", new HelpInfo("give <name> <player>", "help.description.give", "linkblocks.admin.give"));
        helpCommands.put("list", new HelpInfo("list", "help.description.list", "linkblocks.admin.list"));
        helpCommands.put("reload", new HelpInfo("reload", "help.description.reload", "linkblocks.admin.reload"));

        // Friend management for global blocks. leave takes an owner's name because the caller
        // leaves a block placed by someone else.
        helpCommands.put("add", new HelpInfo("add <name> <player>", "help.description.add", "linkblocks.command.add"));
        helpCommands.put("remove", new HelpInfo("remove <name> <player>", "help.description.remove", "linkblocks.command.remove"));
        helpCommands.put("leave", new HelpInfo("leave <name> <dueño>", "help.description.leave", "linkblocks.command.leave"));

        // The personal-block variants take a personal block ID instead of a global block name.
        // pgive needs an admin permission; padd and premove need player permissions.
        helpCommands.put("pgive", new HelpInfo("pgive <id_personal> <player>", "help.description.pgive", "linkblocks.admin.pgive"));
        helpCommands.put("padd", new HelpInfo("padd <id_personal> <player>", "help.description.padd", "linkblocks.command.padd"));
        helpCommands.put("premove", new HelpInfo("premove <id_personal> <player>", "help.description.premove", "linkblocks.command.premove"));
        helpCommands.put("globalblocks", new HelpInfo("globalblocks", "help.description.globalblocks", "linkblocks.command.globalblocks"));
        helpCommands.put("personalblocks", new HelpInfo("personalblocks", "help.description.personalblocks", "linkblocks.command.personalblocks"));
        helpCommands.put("lostblocks", new HelpInfo("lostblocks", "help.description.lostblocks", "linkblocks.command.lostblocks"));
        helpCommands.put("myblocks", new HelpInfo("myblocks", "help.description.myblocks", "linkblocks.command.myblocks"));
        // Gated by linkblocks.command.use, so a sender without that permission neither sees nor
        // gets suggested this entry.
        helpCommands.put("help", new HelpInfo("help", "help.description.help", "linkblocks.command.use"));
    }

    /**
     * Maneja la ejecución del comando '/linkblocks' o '/lbs'.
     *
     * @param sender quien ejecuta el comando (puede ser un jugador o la consola).
     * @param command comando ejecutado.
     * @param label alias usado para el comando.
     * @param args argumentos proporcionados por el usuario.
     * @return siempre 'true'; los errores se notifican con mensajes.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // A bare command or exactly "help" shows help to any sender with no permission check here,
        // because displayHelp filters the lines itself. "help foo" does not match and ends in the
        // usage message through the switch default.
        if (args.length == 0 || (args.length == 1 && args[0].equalsIgnoreCase("help"))) {
            displayHelp(sender, label);
            return true;
        }

        // Lower-cased once so the comparisons and the switch below ignore case. The block names
        // and player names in later arguments keep the case they were typed in.
        String subCommand = args[0].toLowerCase();

        // Handled before the table lookup because it is two words. "public" followed by anything
        // other than "create" falls through. For a player it resolves to the public_create entry
        // and then reaches the switch default, giving the usage message.
        if (subCommand.equals("public") && args.length > 1 && args[1].equalsIgnoreCase("create")) {
            if (sender instanceof Player) {
                Player player = (Player) sender;
                if (!player.hasPermission("linkblocks.admin.public.create")) {
                    messageManager.sendMessage(player, "no_permission");
                    return true;
                }
                handlePublicCreate(player, args);
            } else {
                sender.sendMessage(ColorUtils.colorize("&cComando solo para jugadores."));
            }
            return true;
        }

        // reload and list sit before the player check so they also work from the console.
        if (subCommand.equals("reload")) {
            if (!sender.hasPermission("linkblocks.admin.reload")) {
                messageManager.sendMessage(sender, "no_permission");
                return true;
            }
            // Reloads config, messages, lost blocks and the active block cache in that order. An
            // exception at any step skips the steps after it, logs the stack trace at SEVERE, and
            // tells the sender to check the console.
            try {
                configManager.loadConfig();
                messageManager.reloadMessages();
                plugin.getLostBlocksManager().loadLostBlocks();
                plugin.loadActiveBlocksCache();
                messageManager.sendMessage(sender, "reload_success");
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Error durante /lbs reload", e);
                sender.sendMessage(ColorUtils.colorize("&cOcurrió un error durante la recarga. Revisa la consola."));
            }
            return true;
        }
        if (subCommand.equals("list")) {
            if (!sender.hasPermission("linkblocks.admin.list")) {
                messageManager.sendMessage(sender, "no_permission");
                return true;
            }
            try {
                // An empty set sends list_empty instead of a header with no entries.
                Set<String> blockNames = configManager.getAllGlobalBlockNames();
                if (blockNames.isEmpty()) {
                    messageManager.sendMessage(sender, "list_empty");
                } else {
                    messageManager.sendRawMessage(sender, messageManager.getMessage("list_header"));
                    // Names print in natural String order, so upper-case names sort before
                    // lower-case ones. Public blocks get the " (Público)" suffix after the filled
                    // list_entry template, outside the message text.
                    blockNames.stream().sorted().forEach(name -> {
                        String suffix = configManager.isGlobalBlockPublic(name) ? " &7(Público)" : "";
                        messageManager.sendRawMessage(sender, "  " + messageManager.getMessage("list_entry").replace("%block%", name) + suffix);
                    });
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Error durante /lbs list", e);
                sender.sendMessage(ColorUtils.colorize("&cOcurrió un error al listar bloques. Revisa la consola."));
            }
            return true;
        }

        // Every subcommand below uses the sender's inventory, location or UUID, so the console is
        // refused here.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ColorUtils.colorize("&cComando solo para jugadores."));
            return true;
        }
        Player player = (Player) sender;

        // Unknown words end here with the usage message, with %command% filled by the label
        // actually typed. For example, "/lbs foo" shows the usage text with "lbs".
        HelpInfo helpInfo = findHelpInfoForCommand(subCommand);
        if (helpInfo == null) {
            messageManager.sendMessage(sender, "command_usage", "%command%", label);
            return true;
        }

        // One permission check covers every table subcommand, so the handlers do not repeat it. A
        // null permission would let any player through.
        if (helpInfo.permission() != null && !player.hasPermission(helpInfo.permission())) {
            messageManager.sendMessage(player, "no_permission");
            return true;
        }

        // Any exception from a handler or a GUI is logged with the subcommand and player name and
        // shown to the player as error.generic. The method still returns true, so Bukkit does not
        // print the command's own usage.
        try {
            switch (subCommand) {
                case "create":
                    handlePrivateCreate(player, args);
                    break;
                case "delete":
                    handleDelete(player, args);
                    break;
                case "set1":
                case "set2":
                    handleSet(player, args, subCommand);
                    break;
                case "give":
                    handleGive(player, args);
                    break;
                case "add":
                    handleAddFriend(player, args);
                    break;
                case "remove":
                    handleRemoveFriend(player, args);
                    break;
                case "leave":
                    handleLeave(player, args);
                    break;
                case "pgive":
                    handlePersonalGive(player, args);
                    break;
                case "padd":
                    handlePersonalAddFriend(player, args);
                    break;
                case "premove":
                    handlePersonalRemoveFriend(player, args);
                    break;
                case "globalblocks":
                    globalBlocksGUI.openInventory(player);
                    break;
                case "personalblocks":
                    personalBlocksGUI.openInventory(player);
                    break;
                case "lostblocks":
                    lostBlocksGUI.openInventory(player, 0);
                    break;
                case "myblocks":
                    myBlocksGUI.openInventory(player);
                    break;
                // Reached by words that are in the table but have no case here, such as "help"
                // with extra arguments or "public" without "create".
                default:
                    messageManager.sendMessage(sender, "command_usage", "%command%", label);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error ejecutando subcomando '" + subCommand + "' para " + player.getName(), e);
            messageManager.sendMessage(player, "error.generic");
        }
        return true;
    }

    /**
     * Maneja la lógica para que un administrador dé un bloque personalizado a un jugador.
     *
     * @param adminSender el administrador que ejecuta el comando.
     * @param args argumentos proporcionados por el administrador.
     */
    private void handlePersonalGive(Player adminSender, String[] args) {
        // Expects "pgive <id> <player>". args[0] is the subcommand itself, so three tokens are
        // required.
        if (args.length < 3) {
            messageManager.sendMessage(adminSender, "usage.pgive");
            return;
        }
        String pblockId = args[1];
        String targetName = args[2];
        // Bukkit.getPlayer matches online players only, so an offline target is reported as not
        // found below.
        Player targetPlayer = Bukkit.getPlayer(targetName);

        // Checks run in this order: ID defined, target online, target owns the ID, both items
        // built, two free slots. The first failure sends its own message and nothing is given.
        if (configManager.getPersonalBlockDefinitionSection(pblockId) == null) {
            messageManager.sendMessage(adminSender, "error.personal_block_invalid_id", "%id%", pblockId);
            return;
        }
        if (targetPlayer == null) {
            messageManager.sendMessage(adminSender, "player_not_found", "%player%", targetName);
            return;
        }
        if (!playerDataManager.hasPersonalBlock(targetPlayer.getUniqueId(), pblockId)) {
            messageManager.sendMessage(adminSender, "error.player_doesnt_own_personal", "%player%", targetName, "%block%", pblockId);
            return;
        }

        // A personal block is handed out as a pair, one item for each endpoint key, set1 and set2,
        // built for the target player.
        ItemStack itemSet1 = blockManager.createPersonalBlockItem(pblockId, "set1", targetPlayer);
        ItemStack itemSet2 = blockManager.createPersonalBlockItem(pblockId, "set2", targetPlayer);

        if (itemSet1 == null || itemSet2 == null) {
            messageManager.sendMessage(adminSender, "error.generic");
            return;
        }
        // Free slots are checked before adding, so the pair is given together or not at all. For
        // example, with a single empty slot the admin gets error.inventory_full_need_slots with
        // %slots% set to 2.
        if (!hasEmptySlots(targetPlayer.getInventory(), 2)) {
            messageManager.sendMessage(adminSender, "error.inventory_full_need_slots", "%player%", targetName, "%slots%", "2");
            return;
        }

        // The leftover map returned by addItem is not read, because the slot check above
        // guarantees room for both items.
        targetPlayer.getInventory().addItem(itemSet1, itemSet2);
        messageManager.sendMessage(adminSender, "pgive.success_sender", "%player%", targetName, "%block%", pblockId);
        messageManager.sendMessage(targetPlayer, "pgive.success_receiver", "%block%", pblockId);
    }

    /**
     * Maneja la lógica para agregar un nuevo amigo a un bloque personalizado.
     *
     * @param owner el dueño del bloque personalizado.
     * @param args argumentos proporcionados por el dueño.
     */
    private void handlePersonalAddFriend(Player owner, String[] args) {
        // Expects "padd <id> <player>", with the ID being one of the caller's own personal blocks.
        if (args.length < 3) {
            messageManager.sendMessage(owner, "usage.padd");
            return;
        }
        String pblockId = args[1];
        String friendName = args[2];
        // Only an online player can be added by name, since getPlayer does not return offline
        // players.
        Player friendToAdd = Bukkit.getPlayer(friendName);

        // Ownership is checked before the friend lookup result, so a wrong ID reports
        // error.personal_not_owned even when the name is also unknown.
        if (!playerDataManager.hasPersonalBlock(owner.getUniqueId(), pblockId)) {
            messageManager.sendMessage(owner, "error.personal_not_owned", "%id%", pblockId);
            return;
        }
        if (friendToAdd == null) {
            messageManager.sendMessage(owner, "player_not_found", "%player%", friendName);
            return;
        }
        // Comparing UUIDs rejects adding oneself no matter how the name's case was typed.
        if (friendToAdd.getUniqueId().equals(owner.getUniqueId())) {
            messageManager.sendMessage(owner, "cannot_add_self");
            return;
        }

        // The friend's UUID is stored under the owner's UUID and the block ID.
        playerDataManager.addPersonalFriend(owner.getUniqueId(), pblockId, friendToAdd.getUniqueId());
        messageManager.sendMessage(owner, "pfriend.added", "%player%", friendName, "%block%", pblockId);
        if (friendToAdd.isOnline()) {
            messageManager.sendMessage(friendToAdd, "pfriend.added_notification", "%player%", owner.getName(), "%block%", pblockId);
        }
    }

    /**
     * Maneja la lógica para quitar un amigo de un bloque personalizado.
     *
     * @param owner el dueño del bloque personalizado.
     * @param args argumentos proporcionados por el dueño.
     */
    private void handlePersonalRemoveFriend(Player owner, String[] args) {
        // Expects "premove <id> <player>".
        if (args.length < 3) {
            messageManager.sendMessage(owner, "usage.premove");
            return;
        }
        String pblockId = args[1];
        String friendName = args[2];
        // An offline lookup lets an owner remove a friend who is not online. A name that has never
        // joined and is not online is refused as not found.
        OfflinePlayer friendToRemove = Bukkit.getOfflinePlayer(friendName);

        if (!friendToRemove.hasPlayedBefore() && !friendToRemove.isOnline()) {
            messageManager.sendMessage(owner, "player_not_found", "%player%", friendName);
            return;
        }
        // Here the player check comes before the ownership check, the reverse of padd, so an
        // unknown name is reported first.
        if (!playerDataManager.hasPersonalBlock(owner.getUniqueId(), pblockId)) {
            messageManager.sendMessage(owner, "error.personal_not_owned", "%id%", pblockId);
            return;
        }

        playerDataManager.removePersonalFriend(owner.getUniqueId(), pblockId, friendToRemove.getUniqueId());
        messageManager.sendMessage(owner, "pfriend.removed", "%player%", friendName, "%block%", pblockId);
        // Only an online friend is notified; getPlayer() on an online OfflinePlayer gives the live
        // Player.
        if (friendToRemove.isOnline()) {
            messageManager.sendMessage(friendToRemove.getPlayer(), "pfriend.removed_notification", "%player%", owner.getName(), "%block%", pblockId);
        }
    }

    /**
     * Maneja la lógica para que un jugador deje de ser amigo de un bloque global.
     *
     * @param player jugador que ejecuta el comando.
     * @param args argumentos proporcionados por el jugador.
     */
    private void handleLeave(Player player, String[] args) {
        // Logged at FINE, so it appears only when the plugin logger's level is lowered.
        plugin.getLogger().fine("[CMD] Entrando a handleLeave...");

        if (args.length < 3) {
            messageManager.sendMessage(player, "usage.leave");
            return;
        }

        // "leave <name> <owner>": the caller leaves the owner's copy of the named global block.
        // The friend entry is keyed by the owner, not the caller.
        String blockName = args[1];
        String ownerName = args[2];

        // The owner may be offline. The name is accepted if that player has joined before or is
        // online now.
        OfflinePlayer owner = Bukkit.getOfflinePlayer(ownerName);
        if (!owner.hasPlayedBefore() && !owner.isOnline()) {
            messageManager.sendMessage(player, "player_not_found", "%player%", ownerName);
            return;
        }

        UUID ownerUUID = owner.getUniqueId();

        // Public blocks are refused before the existence check because they keep no friend lists.
        if (configManager.isGlobalBlockPublic(blockName)) {
            messageManager.sendMessage(player, "friend.public_no_friends");
            return;
        }

        if (configManager.getGlobalBlockConfigSection(blockName) == null) {
            messageManager.sendMessage(player, "block_not_found", "%block%", blockName);
            return;
        }

        // Removes the caller's own UUID from the owner's friend list for this block. The success
        // message follows the call whether or not the caller was on the list.
        playerDataManager.removeGlobalFriend(ownerUUID, blockName, player.getUniqueId());
        messageManager.sendMessage(player, "leave.success", "%block%", blockName, "%owner%", ownerName);
        plugin.getLogger().fine("[CMD] handleLeave: Jugador " + player.getName() + " dejó el bloque " + blockName + " de " + ownerName);

        // getPlayer() is null for an offline owner, so only an owner who is online gets the
        // notification.
        Player ownerPlayer = owner.getPlayer();
        if (ownerPlayer != null && ownerPlayer.isOnline()) {
            messageManager.sendMessage(ownerPlayer, "leave.notification", "%player%", player.getName(), "%block%", blockName);
        }
    }

    /**
     * Muestra la ayuda relacionada con los comandos disponibles.
     *
     * @param sender quien ejecuta el comando.
     * @param label alias usado en el comando.
     */
    private void displayHelp(CommandSender sender, String label) {
        // The separator and title lines are fixed text sent raw. Only the list header and each
        // description go through message keys.
        messageManager.sendRawMessage(sender, "&8&m----------------------------------------------------");
        // The version comes from the plugin description read by Bukkit at load.
        messageManager.sendRawMessage(sender, "  &aLinkBlocks &f" + plugin.getDescription().getVersion() + " &7por &fDevEjemplo");
        messageManager.sendRawMessage(sender, "");
        messageManager.sendRawMessage(sender, messageManager.getMessage("help.command_list_header"));
        messageManager.sendRawMessage(sender, "");

        // Records whether any entry passed the permission filter, so a sender allowed none gets
        // no_permission instead of an empty list.
        boolean commandShown = false;
        for (HelpInfo info : helpCommands.values()) {
            // An entry with a null or empty permission is shown to everyone; otherwise the sender
            // must hold its permission.
            if (info.permission() != null && !info.permission().isEmpty() && !sender.hasPermission(info.permission())) {
                continue;
            }
            String description = messageManager.getMessage(info.descriptionKey());
            // Example: label "lbs" and the give entry produce "/lbs give <name> <player> - "
            // followed by the resolved description.
            messageManager.sendRawMessage(sender, "  &e/" + label + " " + info.syntax() + " &7- " + description);
            commandShown = true;
        }
        if (!commandShown) {
            messageManager.sendMessage(sender, "no_permission");
        }
        messageManager.sendRawMessage(sender, "&8&m----------------------------------------------------");
    }

    /**
     * Encuentra información de ayuda para un comando dado.
     *
     * @param subCommand subcomando a buscar.
     * @return información del comando o null si no se encuentra.
     */
    private HelpInfo findHelpInfoForCommand(String subCommand) {
        // Keys are lower case, so an exact hit covers most words. For example, "SET1" becomes
        // "set1" and finds its entry directly.
        HelpInfo exactMatch = helpCommands.get(subCommand.toLowerCase());
        if (exactMatch != null) return exactMatch;

        // Otherwise the first entry whose syntax starts with the word plus a space is taken.
        // "public" matches "public create <name>", but "set" matches nothing because "set1 <name>"
        // does not start with "set ".
        for (HelpInfo info : helpCommands.values()) {
            if (info.syntax().toLowerCase().startsWith(subCommand.toLowerCase() + " ")) {
                return info;
            }
        }

        // Returns the public_create entry for "public" even if its syntax text stops starting with
        // "public ".
        if ("public".equalsIgnoreCase(subCommand)) {
            return helpCommands.get("public_create");
        }

        // A null result makes onCommand send the usage message and tab completion suggest nothing.
        return null;
    }

    /**
     * Crea un nuevo bloque global privado con el nombre proporcionado.
     *
     * @param player jugador que ejecuta el comando.
     * @param args argumentos proporcionados por el jugador.
     */
    private void handlePrivateCreate(Player player, String[] args) {
        // Expects "create <name>". The block's material comes from the item held in the main hand,
        // not from an argument.
        if (args.length < 2) {
            messageManager.sendMessage(player, "usage.create");
            return;
        }

        String blockName = args[1];

        // A name containing a dot or a space, or equal to "public" in any case, gets
        // create.invalid_name before the config is queried.
        if (blockName.contains(".") || blockName.contains(" ") || blockName.equalsIgnoreCase("public")) {
            messageManager.sendMessage(player, "create.invalid_name");
            return;
        }

        // Any existing global block with the same name, private or public, prevents creation.
        if (configManager.getGlobalBlockConfigSection(blockName) != null) {
            messageManager.sendMessage(player, "create.already_exists", "%block%", blockName);
            return;
        }

        ItemStack itemInHand = player.getInventory().getItemInMainHand();
        // Bukkit reports an empty main hand as AIR; null is also treated as empty.
        if (itemInHand == null || itemInHand.getType() == Material.AIR) {
            messageManager.sendMessage(player, "must_hold_item");
            return;
        }

        try {
            // Stores the held material's enum name, for example STONE for a stone item, with the
            // public flag false.
            configManager.createGlobalBlockEntry(blockName, itemInHand.getType().name(), false);
            messageManager.sendMessage(player, "block_created", "%block%", blockName);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error en handlePrivateCreate", e);
            messageManager.sendMessage(player, "error.generic");
        }
    }

    /**
     * Maneja la creación de bloques globales públicos.
     *
     * @param player jugador que ejecuta el comando.
     * @param args argumentos proporcionados por el jugador.
     */
    private void handlePublicCreate(Player player, String[] args) {
        // The name is the third token because args[0] is "public" and args[1] is "create".
        if (args.length < 3) {
            messageManager.sendMessage(player, "usage.public_create");
            return;
        }

        String blockName = args[2];

        // Unlike private creation, the name "public" is not refused here.
        if (blockName.contains(".") || blockName.contains(" ")) {
            messageManager.sendMessage(player, "create.invalid_name");
            return;
        }

        if (configManager.getGlobalBlockConfigSection(blockName) != null) {
            messageManager.sendMessage(player, "create.already_exists", "%block%", blockName);
            return;
        }

        try {
            // Public blocks are created with a null material and the public flag true, so no held
            // item is needed.
            configManager.createGlobalBlockEntry(blockName, null, true);
            messageManager.sendMessage(player, "public_block_created", "%block%", blockName);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error en handlePublicCreate", e);
            messageManager.sendMessage(player, "error.generic");
        }
    }

    /**
     * Elimina un bloque global existente.
     *
     * @param player jugador que ejecuta el comando.
     * @param args argumentos proporcionados por el jugador.
     */
    private void handleDelete(Player player, String[] args) {
        // Expects "delete <name>".
        if (args.length < 2) {
            messageManager.sendMessage(player, "usage.delete");
            return;
        }
        String blockName = args[1];

        try {
            // A false return means no block had that name and produces block_not_found. Exceptions
            // are logged and shown as error.generic.
            if (configManager.deleteGlobalBlockEntry(blockName)) {
                messageManager.sendMessage(player, "block_deleted", "%block%", blockName);
            } else {
                messageManager.sendMessage(player, "block_not_found", "%block%", blockName);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error en handleDelete", e);
            messageManager.sendMessage(player, "error.generic");
        }
    }

    /**
     * Maneja la asignación de coordenadas para un bloque global.
     *
     * @param player jugador que ejecuta el comando.
     * @param args argumentos proporcionados por el jugador.
     * @param setKey clave que identifica si es 'set1' o 'set2'.
     */
    private void handleSet(Player player, String[] args, String setKey) {
        // The usage message gets %set% as the typed key, either set1 or set2.
        if (args.length < 2) {
            messageManager.sendMessage(player, "usage.set", "%set%", setKey);
            return;
        }
        String blockName = args[1];
        // The point recorded is where the player stands when running the command, not a block they
        // are looking at.
        Location playerLocation = player.getLocation();

        try {
            // A false return means the block name is unknown.
            if (configManager.setGlobalBlockLocation(blockName, setKey, playerLocation)) {
                // onCommand only passes "set1" or "set2", so this picks the matching success key.
                String messageKey = setKey.equals("set1") ? "set1_success" : "set2_success";
                messageManager.sendMessage(player, messageKey, "%block%", blockName);
            } else {
                messageManager.sendMessage(player, "block_not_found", "%block%", blockName);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error en handleSet", e);
            messageManager.sendMessage(player, "error.generic");
        }
    }

    /**
     * Maneja la entrega de un bloque global a un jugador específico.
     *
     * @param player jugador que entrega el bloque.
     * @param args argumentos proporcionados por el jugador.
     */
    private void handleGive(Player player, String[] args) {
        // Expects "give <name> <player>".
        if (args.length < 3) {
            messageManager.sendMessage(player, "usage.give");
            return;
        }
        String blockName = args[1];
        // Only online players can receive the item.
        Player targetPlayer = Bukkit.getPlayer(args[2]);

        if (targetPlayer == null) {
            messageManager.sendMessage(player, "player_not_found", "%player%", args[2]);
            return;
        }
        // Public blocks cannot be given. This is checked before the item is built.
        if (configManager.isGlobalBlockPublic(blockName)) {
            messageManager.sendMessage(player, "give.public_not_giveable", "%block%", blockName);
            return;
        }

        // A null item is treated as an unknown block name.
        ItemStack blockItem = blockManager.createGlobalBlockItem(blockName, targetPlayer);
        if (blockItem == null) {
            messageManager.sendMessage(player, "block_not_found", "%block%", blockName);
            return;
        }

        // addItem returns the stacks that did not fit. An empty map means the item was fully
        // added; otherwise only the admin is told the inventory is full, and the leftover is not
        // placed anywhere.
        Map<Integer, ItemStack> result = targetPlayer.getInventory().addItem(blockItem);
        if (result.isEmpty()) {
            messageManager.sendMessage(player, "block_given_to", "%block%", blockName, "%player%", targetPlayer.getName());
            messageManager.sendMessage(targetPlayer, "block_given", "%block%", blockName);
        } else {
            messageManager.sendMessage(player, "player_inventory_full", "%player%", targetPlayer.getName());
        }
    }

    /**
     * Maneja la lógica para que un jugador agregue un nuevo amigo a un bloque global activo.
     *
     * @param player jugador que ejecuta el comando.
     * @param args argumentos proporcionados por el jugador.
     */
    private void handleAddFriend(Player player, String[] args) {
        // Expects "add <name> <player>".
        if (args.length < 3) {
            messageManager.sendMessage(player, "usage.add");
            return;
        }
        String blockName = args[1];
        // Resolved now but checked only after the block checks, so block errors are reported
        // before an unknown player.
        Player friendToAdd = Bukkit.getPlayer(args[2]);

        if (configManager.isGlobalBlockPublic(blockName)) {
            messageManager.sendMessage(player, "friend.public_no_friends");
            return;
        }
        if (configManager.getGlobalBlockConfigSection(blockName) == null) {
            messageManager.sendMessage(player, "block_not_found", "%block%", blockName);
            return;
        }

        // The caller must have placed this block. Friends are stored under the placing player's
        // UUID and the block name.
        if (playerDataManager.getGlobalPlacedLocation(player.getUniqueId(), blockName) == null) {
            messageManager.sendMessage(player, "add.not_placed", "%block%", blockName);
            return;
        }

        if (friendToAdd == null) {
            messageManager.sendMessage(player, "player_not_found", "%player%", args[2]);
            return;
        }

        // Refuses to add the caller to their own block.
        if (friendToAdd.getUniqueId().equals(player.getUniqueId())) {
            messageManager.sendMessage(player, "cannot_add_self");
            return;
        }

        // Adds the friend to the caller's list for this block, then confirms with the friend's
        // name as the server spells it.
        playerDataManager.addGlobalFriend(player.getUniqueId(), blockName, friendToAdd.getUniqueId());
        messageManager.sendMessage(player, "friend_added", "%player%", friendToAdd.getName(), "%block%", blockName);
        if (friendToAdd.isOnline()) {
            messageManager.sendMessage(friendToAdd, "friend.added_notification", "%player%", player.getName(), "%block%", blockName);
        }
    }

    /**
     * Maneja la lógica para que un jugador quite a un amigo de su bloque global activo.
     *
     * @param player jugador que ejecuta el comando.
     * @param args argumentos proporcionados por el jugador.
     */
    private void handleRemoveFriend(Player player, String[] args) {
        // Expects "remove <name> <player>".
        if (args.length < 3) {
            messageManager.sendMessage(player, "usage.remove");
            return;
        }
        String blockName = args[1];
        // An offline lookup lets a player remove a friend who is not online.
        OfflinePlayer friendToRemove = Bukkit.getOfflinePlayer(args[2]);

        if (configManager.isGlobalBlockPublic(blockName)) {
            messageManager.sendMessage(player, "friend.public_no_friends");
            return;
        }
        // A name that has never joined and is not online is refused.
        if (!friendToRemove.hasPlayedBefore() && !friendToRemove.isOnline()) {
            messageManager.sendMessage(player, "player_not_found", "%player%", args[2]);
            return;
        }
        if (configManager.getGlobalBlockConfigSection(blockName) == null) {
            messageManager.sendMessage(player, "block_not_found", "%block%", blockName);
            return;
        }

        // El bloque debe estar colocado por el jugador
        if (playerDataManager.getGlobalPlacedLocation(player.getUniqueId(), blockName) == null) {
            messageManager.sendMessage(player, "remove.not_placed", "%block%", blockName);
            return;
        }

        // Removal is keyed by the caller's UUID, so this call only edits the list of the block the
        // caller placed.
        playerDataManager.removeGlobalFriend(player.getUniqueId(), blockName, friendToRemove.getUniqueId());
        messageManager.sendMessage(player, "friend_removed", "%player%", friendToRemove.getName(), "%block%", blockName);

        // Only an online friend is notified.
        if (friendToRemove.isOnline()) {
            messageManager.sendMessage(friendToRemove.getPlayer(), "friend.removed_notification", "%player%", player.getName(), "%block%", blockName);
        }
    }

    /**
     * Proporciona sugerencias para autocompletar los comandos o argumentos en la ejecución.
     *
     * @param sender quien ejecuta el comando.
     * @param command comando ejecutado.
     * @param label alias usado para el comando.
     * @param args argumentos proporcionados por el usuario.
     * @return lista ordenada de sugerencias (puede estar vacía).
     */
    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // possibles collects every candidate for the current position; completions receives those
        // that match the typed prefix.
        List<String> completions = new ArrayList<>();
        List<String> possibles = new ArrayList<>();
        // The last element is the word being typed, which may be empty. It is lower-cased for the
        // prefix filter at the end.
        String currentArg = args[args.length - 1].toLowerCase();

        if (args.length == 1) {
            helpCommands.keySet().forEach(cmdKey -> {
                // "public_create" yields "public". The contains check below keeps each first word
                // only once.
                String baseCmd = cmdKey.contains("_") ? cmdKey.split("_")[0] : cmdKey;
                HelpInfo info = helpCommands.get(cmdKey);
                // A first word is offered only when the sender holds its entry's permission.
                if (info != null && (info.permission() == null || sender.hasPermission(info.permission()))) {
                    if (!possibles.contains(baseCmd)) {
                        possibles.add(baseCmd);
                    }
                }
            });
        } else if (args.length == 2) {
            String firstArg = args[0].toLowerCase();
            // After "public" the only second word is "create", offered only with the public create
            // permission.
            if (firstArg.equals("public")) {
                HelpInfo pcInfo = helpCommands.get("public_create");
                if (pcInfo != null && sender.hasPermission(pcInfo.permission()) && "create".startsWith(currentArg)) {
                    possibles.add("create");
                }
            } else {
                // Subcomandos cuyo segundo argumento es un nombre o ID de bloque
                if (Arrays.asList("delete", "set1", "set2", "give", "add", "remove", "leave", "pgive", "padd", "premove").contains(firstArg)) {
                    HelpInfo info = findHelpInfoForCommand(firstArg);
                    if (info != null) {
                        // Uses the same permission entry that onCommand checks, so only commands
                        // the sender could run get suggestions.
                        if (sender.hasPermission(info.permission())) {
                            // Lógica para pgive, padd, premove (autocompletar IDs de bloques personales)
                            if (Arrays.asList("pgive", "padd", "premove").contains(firstArg)) {
                                if (sender instanceof Player) {
                                    Player player = (Player) sender;
                                    // Suggests the sender's own personal block IDs, for pgive as
                                    // well as padd and premove. A console sender gets no IDs.
                                    possibles.addAll(playerDataManager.getOwnedPersonalBlockIds(player.getUniqueId()));
                                }
                            } else { // Lógica para comandos de bloques globales
                                Set<String> allGlobalNames = configManager.getAllGlobalBlockNames();

                                // Filtra qué bloques sugerir según el comando
                                if (Arrays.asList("give", "add", "remove", "leave").contains(firstArg)) {
                                    // delete, set1 and set2 keep public names, since those
                                    // commands act on public blocks too.
                                    allGlobalNames.removeIf(configManager::isGlobalBlockPublic);
                                }

                                possibles.addAll(allGlobalNames);

                                if (sender instanceof Player) {
                                    Player player = (Player) sender;
                                    // For add and remove, players without linkblocks.admin only see
                                    // blocks they have placed themselves. For example, if the global
                                    // names are {a, b, c} and the player has placed {b}, the
                                    // suggestion is just b. leave targets other owners' blocks, so
                                    // it keeps every private name.
                                    if (Arrays.asList("add", "remove").contains(firstArg) && !player.hasPermission("linkblocks.admin")) {
                                        possibles.retainAll(playerDataManager.getAllPlacedGlobalBlocks(player.getUniqueId()));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (args.length == 3) {
            String firstArg = args[0].toLowerCase();
            String secondArg = args[1].toLowerCase();

            // Subcomandos cuyo tercer argumento es un jugador
            List<String> commandsNeedingPlayer = Arrays.asList("give", "add", "remove", "leave", "pgive", "padd", "premove");
            // A third word after "public create" is a block name, so no player names are offered
            // there.
            if (!(firstArg.equals("public") && secondArg.equals("create"))) {
                if (commandsNeedingPlayer.contains(firstArg)) {
                    HelpInfo info = findHelpInfoForCommand(firstArg);
                    if (info != null && sender.hasPermission(info.permission())) {
                        // Only online names are offered, including for remove, premove and leave,
                        // which also accept offline players.
                        possibles.addAll(Bukkit.getOnlinePlayers().stream()
                                .map(Player::getName)
                                .collect(Collectors.toList()));
                    }
                }
            }
        }

        // The prefix match ignores case. For example, typing "al" keeps "Alex" and "alba".
        possibles.stream()
                .filter(p -> p.toLowerCase().startsWith(currentArg))
                .forEach(completions::add);

        // Sorted in natural String order, so upper-case entries come first. With four or more
        // arguments nothing was collected and the list is empty.
        Collections.sort(completions);
        return completions;
    }

    /**
     * Verifica si un jugador tiene suficientes espacios libres en su inventario.
     *
     * @param inv inventario del jugador.
     * @param required número de espacios requeridos.
     * @return 'true' si hay suficientes espacios libres, 'false' de lo contrario.
     */
    private boolean hasEmptySlots(PlayerInventory inv, int required) {
        // Counts only slots that are null or AIR in storage contents; partly filled stacks are not
        // counted as room. With one empty slot and required 2, the result is false.
        int emptySlots = 0;
        for (ItemStack item : inv.getStorageContents()) {
            if (item == null || item.getType() == Material.AIR) {
                emptySlots++;
            }
        }
        return emptySlots >= required;
    }

    /**
     * Registro interno para información de ayuda relacionada con los comandos.
     */
    private record HelpInfo(String syntax, String descriptionKey, String permission) {
    }
}
