/*
 * Drives the LinkBlocks plugin end to end with console action strings sent through run, one test
 * per job. Each test checks both the printed output and the YAML files the plugin writes under
 * plugins/LinkBlocks. Every test starts a new server in its own temporary folder, so any state a
 * test needs is built inside it, usually through the shared fixtures homeBlock, homePlacedBySteve,
 * publicLink and stevePersonal. Output checks are substring matches, so an expected string only
 * has to appear somewhere in what the actions printed. Steps within a test depend on each other,
 * because later commands read files that earlier commands wrote.
 */
package com.norsarix.linkblocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.junit.jupiter.api.Test;

/** Una prueba por trabajo de ../shared/JOBS.md, por la consola del servidor sustituto. */
class JobsTest extends ServerTestBase {

    @Test
    void enableWritesDataFolderAndDisableRunsOnStop() {
        String log = String.join("\n", out);
        expect(log, "Enganchado a la economía de Vault: StandInEconomy", "Cargados 0 bloques privados", "Comandos registrados.", "Listeners registrados.");
        // Every one of these paths must exist right after enable, although nothing has been
        // created yet.
        for (String path : List.of("config.yml", "messages_en.yml", "lost-blocks.yml", "data/global-block", "data/personal-blocks")) {
            assertTrue(file(path).exists(), path);
        }
        // stop runs again in @AfterEach; calling it here lets this test check the disable messages
        // itself.
        expect(run("stop"), "Cachés de LinkBlocks limpiados.", "LinkBlocks desactivado.");
    }

    @Test
    void helpListsWhatTheSenderMayUse() {
        // Steve has no permissions and Admin is op, so the help text must be filtered by what each
        // sender may use.
        run("join Steve", "join Admin", "perm Admin op");
        // A bare lbs with no subcommand is expected to print the same help list as lbs help.
        String player = run("cmd Steve lbs");
        expect(player, "/lbs globalblocks - Open the global blocks shop", "/lbs help - Show this help");
        absent(player, "/lbs create");
        expect(run("cmd Admin lbs help"), "/lbs create <name> - Create a private global block from the held item");
    }

    @Test
    void createStoresPrivateAndPublicBlocksAndRefusesBadOnes() {
        // create takes its material from the held item, so Admin must hold DIAMOND_BLOCK first.
        run("join Admin", "perm Admin op", "item Admin DIAMOND_BLOCK");
        expect(run("cmd Admin lbs create home"), "Global block home created.");
        expect(run("cmd Admin lbs public create portal"), "Public block portal created.");
        // yaml() re-reads config.yml from disk on every call, so these checks see what the
        // commands saved.
        assertEquals("DIAMOND_BLOCK", yaml("config.yml").getString("global_blocks.home.item_material"));
        assertTrue(yaml("config.yml").getBoolean("global_blocks.portal.public", false));
        // Three refusals in a row: a name with a dot, which Bukkit config would treat as a path
        // separator; a name that already exists; and a create after switching to the empty slot 5,
        // with nothing in hand.
        expect(run("cmd Admin lbs create a.b", "cmd Admin lbs create home", "hold Admin 5", "cmd Admin lbs create other"),
                "Invalid name", "Block home already exists.", "Hold the item the block should use.");
        // A refused create must leave no section behind.
        assertNull(yaml("config.yml").getConfigurationSection("global_blocks.other"));
    }

    @Test
    void setStoresThePlayersPosition() {
        homeBlock();
        // The values are the exact positions homeBlock moved Admin to, so the fractional .5 must
        // survive the save.
        assertEquals(10.5, yaml("config.yml").getDouble("global_blocks.home.set1.x", 0));
        assertEquals("world", yaml("config.yml").getString("global_blocks.home.set2.world"));
        assertEquals(20.5, yaml("config.yml").getDouble("global_blocks.home.set2.z", 0));
    }

    @Test
    void listIsSortedAndMarksPublicBlocks() {
        // zeta is created before alpha.
        run("join Admin", "perm Admin op", "item Admin STONE", "cmd Admin lbs create zeta", "cmd Admin lbs public create alpha");
        // alpha comes first although it was created second, so the list is sorted by name; only
        // the public block carries the (Público) mark, one indented entry per line.
        expect(run("cmd console lbs list"), "Global blocks:\n[to console]   - alpha (Público)\n[to console]   - zeta");
    }

    @Test
    void deleteDropsTheSectionAndThePublicEndpoints() throws Exception {
        publicLink();
        expect(run("cmd Admin lbs delete portal"), "Global block portal deleted.");
        assertNull(yaml("config.yml").getConfigurationSection("global_blocks.portal"));
        // Stepping on the old set1 spot no longer teleports, so delete must also drop the public
        // link that publicLink's reload made active, not only its config section.
        absent(run("move Steve 30.5 64 30.5"), "[teleport]");
    }

    @Test
    void giveHandsATaggedItemWithOwnerLore() {
        homeBlock();
        run("cmd Admin lbs public create portal");
        expect(run("cmd Admin lbs give home Steve"), "Gave home to Steve.", "[to Steve] [LinkBlocks] You received the block home.");
        // The given item keeps the block's material and gets a display name, lore ending in the
        // owner, and the linkblocks:linkblock_id=home tag.
        expect(run("inv Steve"), "0: DIAMOND_BLOCK x1 \"home (Global)\" [Edit config.yml |  | Owner: Steve]", "linkblocks:linkblock_id=home");
        // A public block cannot be handed out as an item.
        expect(run("cmd Admin lbs give portal Steve"), "Public block portal cannot be given.");
    }

    @Test
    void reloadReadsConfigAndMessagesFromDisk() throws Exception {
        run("join Admin", "perm Admin op", "item Admin STONE");
        // Overwrites the message file with a single key before config() saves the prefix and runs
        // /lbs reload, so both the new text and the <LB> prefix must come from disk, with %block%
        // filled in.
        Files.writeString(file("messages_en.yml").toPath(), "block_created: 'Made %block%'\n");
        config("prefix", "<LB> ");
        expect(run("cmd Admin lbs create home"), "[to Admin] <LB> Made home");
    }

    @Test
    void globalFriendsAreAddedRemovedAndLeave() {
        homePlacedBySteve();
        run("join Alex");
        expect(run("cmd Steve lbs add home Alex"), "Alex can now use your block home.", "[to Alex] [LinkBlocks] Steve added you to the block home.");
        // Friends are stored as UUID strings under placed_blocks.home.friends, in the placer's
        // file named by his UUID.
        assertEquals(List.of(uuid("Alex").toString()), yaml("data/global-block/" + uuid("Steve") + ".yml").getStringList("placed_blocks.home.friends"));
        expect(run("cmd Alex lbs leave home Steve"), "You left the block home of Steve.", "[to Steve] [LinkBlocks] Alex left your block home.");
        assertTrue(yaml("data/global-block/" + uuid("Steve") + ".yml").getStringList("placed_blocks.home.friends").isEmpty());
        // Alex is added again so that remove, a separate path from leave, has someone to remove.
        run("cmd Steve lbs add home Alex");
        expect(run("cmd Steve lbs remove home Alex"), "Alex can no longer use your block home.", "[to Alex] [LinkBlocks] Steve removed you");
        assertTrue(yaml("data/global-block/" + uuid("Steve") + ".yml").getStringList("placed_blocks.home.friends").isEmpty());
    }

    @Test
    void personalGiveHandsBothSetsToAnOwner() {
        stevePersonal();
        run("join Admin", "perm Admin op", "join Alex");
        // stevePersonal already gave one copy of each set, so after pgive each stack reads x2.
        expect(run("cmd Admin lbs pgive pb1 Steve"), "Gave the sets of pb1 to Steve.");
        expect(run("inv Steve"), "0: LAPIS_BLOCK x2 \"Personal Link (Set 1)\"", "1: LAPIS_BLOCK x2 \"Personal Link (Set 2)\"");
        // pgive checks ownership, and Alex never bought pb1.
        expect(run("cmd Admin lbs pgive pb1 Alex"), "Alex does not own personal block pb1.");
    }

    @Test
    void personalFriendsAreAddedAndRemoved() {
        stevePersonal();
        run("join Alex");
        expect(run("cmd Steve lbs padd pb1 Alex"), "Alex can now use your personal block pb1.");
        // Personal friends sit directly under the block id (pb1.friends), unlike global friends,
        // which sit under placed_blocks.
        assertEquals(List.of(uuid("Alex").toString()), yaml("data/personal-blocks/" + uuid("Steve") + ".yml").getStringList("pb1.friends"));
        expect(run("cmd Steve lbs premove pb1 Alex"), "Alex can no longer use your personal block pb1.");
        assertTrue(yaml("data/personal-blocks/" + uuid("Steve") + ".yml").getStringList("pb1.friends").isEmpty());
    }

    @Test
    void tabCompletesByPermission() {
        homeBlock();
        run("cmd Admin lbs public create portal");
        // The trailing space asks for the next, still empty, argument; Steve only gets the
        // subcommands open to players, in alphabetical order.
        expect(run("tab Steve lbs "), "[tab] add, globalblocks, help, leave, lostblocks, myblocks, padd, personalblocks, premove, remove");
        // The prefix s matches only set1 and set2 among the admin subcommands.
        expect(run("tab Admin lbs s"), "[tab] set1, set2");
        String give = run("tab Admin lbs give ");
        expect(give, "[tab] home");
        // give does not offer the public block, while delete offers both.
        absent(give, "portal");
        expect(run("tab Admin lbs delete "), "[tab] home, portal");
        // The player argument of give lists the players online.
        expect(run("tab Admin lbs give home "), "[tab] Admin, Steve");
    }

    @Test
    void globalShopSellsByConfiguredSlot() throws Exception {
        homeBlock();
        // Both values go through config(), which saves them and reloads, so the shop reads them
        // fresh.
        config("global_blocks.home.buy_cost", 100.0);
        config("global_blocks.home.slot", 4);
        run("money Steve 150", "cmd Steve lbs globalblocks");
        // The configured slot 4 is the item's index in the shop view.
        expect(run("view Steve"), "[view] Global Blocks", "4: DIAMOND_BLOCK x1 \"home (Global)\" [Edit config.yml |  | Costo: 100.00]");
        expect(run("click Steve 4"), "You bought home for 100.00.");
        // 150 minus the cost of 100 leaves 50.0, and the bought item matches the one give hands
        // out.
        expect(run("money Steve", "inv Steve"), "[money] Steve 50.0", "0: DIAMOND_BLOCK x1 \"home (Global)\" [Edit config.yml |  | Owner: Steve]");
    }

    @Test
    void personalShopSellsBothSetsAndRecordsOwnership() {
        run("join Steve", "money Steve 600", "cmd Steve lbs personalblocks");
        // pb1 is on sale at slot 0 for 500 without any config() change.
        expect(run("view Steve"), "0: ENDER_PEARL x1 \"Personal Link\" [Two linked blocks of your own | Cost: 500.00 |  | Click to buy | ID: pb1]");
        expect(run("click Steve 0"), "You bought personal block pb1 for 500.00.");
        // 600 minus 500 leaves 100.0, and both sets land as single items in slots 0 and 1.
        expect(run("money Steve", "inv Steve"), "[money] Steve 100.0", "0: LAPIS_BLOCK x1 \"Personal Link (Set 1)\"", "1: LAPIS_BLOCK x1 \"Personal Link (Set 2)\"");
        assertTrue(yaml("data/personal-blocks/" + uuid("Steve") + ".yml").isConfigurationSection("pb1"));
    }

    @Test
    void lostBlockIsRecoveredByItsOwnerForItsCost() {
        homePlacedBySteve();
        // When Admin breaks Steve's placed block, it does not go to Admin; Steve is notified, and
        // the block is later listed as lost by Steve.
        expect(run("break Admin 5 63 5"), "You broke home of Steve", "[to Steve] [LinkBlocks] Admin broke your block home");
        // 2304 dirt is 36 stacks of 64, enough to fill all 36 storage slots, so the recovered
        // block has nowhere to go.
        run("money Steve 80", "item Steve DIRT 2304", "cmd Steve lbs lostblocks");
        expect(run("view Steve"), "[view] Lost Blocks (Pág 1/1)", "0: DIAMOND_BLOCK x1 \"home (Global)\"", "Perdido por: Steve | Costo recuperación: 50.00]");
        String full = run("click Steve 0", "money Steve");
        // The full inventory refuses the recovery before charging, so the balance stays 80 and
        // nothing is dropped.
        expect(full, "Not enough free slots (1 needed).", "[money] Steve 80.0");
        absent(full, "[drop]");
        // Slot 54 lies just past the 54-slot lost blocks view, in Steve's own inventory; it frees
        // a slot there, so the retry succeeds and 80 minus 50 leaves 30.
        expect(run("click Steve 54", "click Steve 0"), "You recovered home for 50.00.");
        expect(run("money Steve", "inv Steve"), "[money] Steve 30.0", "0: DIAMOND_BLOCK x1 \"home (Global)\" [Edit config.yml | Owner: Steve]");
        // A recovered entry is removed from the file, leaving the blocks section empty.
        assertTrue(yaml("lost-blocks.yml").getConfigurationSection("blocks").getKeys(false).isEmpty());
    }

    @Test
    void myBlocksShowsPlacedAndOwnedBlocks() {
        homePlacedBySteve();
        run("money Steve 1000", "cmd Steve lbs personalblocks", "click Steve 0", "join Alex", "cmd Steve lbs padd pb1 Alex", "cmd Steve lbs myblocks");
        // The placed global block is shown with its world and block coordinates; the personal
        // block is shown with both sets unplaced and its one friend.
        expect(run("view Steve"), "[view] My Blocks", "\"home (Global) (Global Privado)\" [Type: Global Privado | Placed on: |  World: world |  Coords: 5, 63, 5",
                "\"Personal Link (Personal)\" [Type: Personal |  | Set 1: No Colocado | Set 2: No Colocado |  | Amigos (1): |  - Alex]");
    }

    /** Another plugin's protection, which cancels placing at x = 6 after LinkBlocks' usual priority. */
    public static class Protection implements Listener {
        /**
         * Bukkit calls HIGH handlers after LOWEST, LOW and NORMAL, so this cancels only after the
         * plugin's own place handler has already seen the event.
         */
        @EventHandler(priority = EventPriority.HIGH)
        public void onPlace(BlockPlaceEvent event) {
            // Only x = 6 is refused, so the test's other placements go through.
            if (event.getBlockPlaced().getLocation().getBlockX() == 6) event.setCancelled(true);
        }
    }

    @Test
    void placingRecordsTheBlockOnceOnly() {
        homeBlock();
        server.getPluginManager().registerEvents(new Protection(), server.getPlugin());
        // This placement is cancelled after LinkBlocks handled it, so nothing may be recorded for
        // it.
        expect(run("cmd Admin lbs give home Steve", "hold Steve 0", "place Steve 6 63 6"), "[place] cancelled");
        run("place Steve 5 63 5");
        // The recorded location must be the later placement at x 5, not the cancelled one at x 6.
        assertEquals(5.0, yaml("data/global-block/" + uuid("Steve") + ".yml").getDouble("placed_blocks.home.location.x", 0));
        // A second copy of home cannot be placed while the first one stands.
        expect(run("cmd Admin lbs give home Steve", "place Steve 7 63 7"), "You already placed home.", "[place] cancelled");
    }

    @Test
    void privateGlobalBlockTeleportsAndReturns() throws Exception {
        homePlacedBySteve();
        // Lowers the global cooldown to 1 second so the test can wait it out.
        config("settings.global_block_cooldown", 1);
        // Standing at (5.5, 64, 5.5) is on top of the block placed at (5, 63, 5), which sends
        // Steve to set1 with sound and particles.
        expect(run("move Steve 5.5 64 5.5"), "[sound] ENTITY_ENDERMAN_TELEPORT", "[particle] PORTAL", "[teleport] Steve -> world 10.5 64.0 10.5", "Teleported!");
        // Reaching set2 0.8 s later falls within the 1 s cooldown.
        expect(run("wait 0.8", "move Steve 20.5 64 20.5"), "Wait 1s before using this block again.");
        // Another 0.3 s makes 1.1 s in all; stepping off to 21.5 first makes the move back to 20.5
        // a new step, which returns Steve to y 64.05 above his placed block.
        expect(run("wait 0.3", "move Steve 21.5 64 21.5", "move Steve 20.5 64 20.5"), "[teleport] Steve -> world 5.5 64.05 5.5", "You returned to your block.");
    }

    @Test
    void personalSetsTeleportToEachOther() {
        stevePersonal();
        run("hold Steve 0", "place Steve 1 63 1", "hold Steve 1");
        // Placing Set 2 once Set 1 stands links pb1.
        expect(run("place Steve 9 63 9"), "Personal block pb1 is now linked.");
        expect(run("move Steve 1.5 64 1.5"), "[teleport] Steve -> world 9.5 64.05 9.5", "Teleported!");
        // The 10 s personal cooldown is never configured here, so it comes from the defaults.
        expect(run("wait 0.8", "move Steve 12.5 64 12.5", "move Steve 9.5 64 9.5"), "Wait 10s before using this block again.");
    }

    @Test
    void publicLinkTakesAnyoneToTheOtherEnd() throws Exception {
        publicLink();
        // The expected target is this exact point, not the stored set2 position.
        expect(run("move Steve 30.5 64 30.5"), "[teleport] Steve -> world 41.0 65.05 41.0");
        // The public cooldown met on the way back is 5 s.
        expect(run("wait 0.8", "move Steve 40.5 64 40.5"), "Wait 5s before using this block again.");
    }

    @Test
    void breakingReturnsTheItemToTheOwner() {
        homePlacedBySteve();
        // The owner breaking his own block gets the item back, and the record and teleport both
        // go.
        expect(run("break Steve 5 63 5"), "You picked up your block home.");
        expect(run("inv Steve"), "0: DIAMOND_BLOCK x1 \"home (Global)\" [Edit config.yml |  | Owner: Steve]");
        assertNull(yaml("data/global-block/" + uuid("Steve") + ".yml").getConfigurationSection("placed_blocks.home"));
        absent(run("move Steve 5.5 64 5.5"), "[teleport]");
    }

    @Test
    void containerKeepsOthersFromTakingALinkBlock() {
        homeBlock();
        // Steve gives himself home in slot 0 and a chest in slot 1, places the chest, and moves
        // home into chest slot 0 with two clicks.
        run("cmd Admin lbs give home Steve", "item Steve CHEST", "hold Steve 1", "place Steve 2 63 2", "open Steve 2 63 2", "click Steve 27", "click Steve 0");
        run("join Alex", "open Alex 2 63 2");
        // Each of the three ways Alex tries to take the item is cancelled: a plain click, a hotbar
        // swap with key 0, and a double-click collect.
        expect(run("click Alex 0"), "That LinkBlock belongs to another player.", "[click] cancelled");
        expect(run("click Alex 0 key 0"), "That LinkBlock belongs to another player.", "[click] cancelled");
        Player alex = server.getPlayer("Alex");
        // A copy of the item on Alex's cursor gives the double-click at 27 a matching stack to
        // gather from the chest.
        alex.setItemOnCursor(alex.getOpenInventory().getTopInventory().getItem(0).clone());
        expect(run("click Alex 27 double"), "That LinkBlock belongs to another player.", "[click] cancelled");
        // Admin, as op, may take the item; it ends on his cursor.
        run("open Admin 2 63 2", "click Admin 0");
        expect(run("view Admin"), "cursor: DIAMOND_BLOCK x1 \"home (Global)\"");
    }

    @Test
    void deathSendsLinkBlocksToLostBlocks() {
        homeBlock();
        run("cmd Admin lbs give home Steve", "item Steve DIRT");
        String died = run("die Steve");
        // The LinkBlock is held back from the death drops, while ordinary items such as DIRT still
        // drop.
        expect(died, "1 LinkBlocks went to your lost blocks.", "[drop] DIRT x1");
        absent(died, "[drop] DIAMOND_BLOCK");
        // The first lost entry gets index 0, with Steve's UUID as its owner.
        assertEquals(uuid("Steve").toString(), yaml("lost-blocks.yml").getString("blocks.0.owner"));
    }

    @Test
    void droppingALinkBlockIsCancelled() {
        homeBlock();
        run("cmd Admin lbs give home Steve");
        expect(run("drop Steve"), "You cannot drop LinkBlocks.");
        expect(run("inv Steve"), "0: DIAMOND_BLOCK x1 \"home (Global)\"");
    }

    @Test
    void quitClearsCooldowns() {
        homePlacedBySteve();
        // Steps off the block after 0.8 s and then back on, within the default 5 s global
        // cooldown.
        run("move Steve 5.5 64 5.5", "wait 0.8", "move Steve 5.5 64 7.5");
        expect(run("move Steve 5.5 64 5.5"), "Wait 5s");
        // Quitting and joining must clear the cooldown, so the next step teleports at once.
        run("quit Steve", "join Steve");
        expect(run("move Steve 5.5 64 5.5"), "[teleport] Steve -> world 10.5 64.0 10.5");
    }

    @Test
    void unknownLanguageFallsBackToEnglishWithPlaceholders() throws Exception {
        // Stops the running plugin so its files can be rewritten before a new start.
        run("stop");
        // createDirectories does nothing if the folder exists and creates it otherwise, so the
        // writes below cannot fail on a missing folder.
        Files.createDirectories(file("").toPath());
        // Asks for the language xx, which has no message file.
        Files.writeString(file("config.yml").toPath(), "settings:\n  lang: xx\n");
        Files.writeString(file("messages_en.yml").toPath(), "no_permission: 'No, %player_name%.'\n");
        start(true);
        // out was not cleared, but these fallback lines can only come from this second start.
        expect(String.join("\n", out), "Intentando usar fallback: 'en'", "Archivo de idioma 'messages_en.yml' cargado.");
        run("join Steve");
        // Both refusals use the custom no_permission text, with %player_name% replaced by Steve's
        // name.
        expect(run("cmd Steve lbs create x"), "[to Steve] [LinkBlocks] No, Steve.");
        expect(run("cmd Steve lbs list"), "[to Steve] [LinkBlocks] No, Steve.");
        // The fallback must not create a file for the unknown language.
        assertFalse(file("messages_xx.yml").exists());
    }
}
