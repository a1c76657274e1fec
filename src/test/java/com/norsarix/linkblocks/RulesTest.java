/*
 * Checks the rules and refusal paths behind the jobs: startup without an economy, purchases that
 * must not charge, placement and access limits, lost block indexing and paging, break handling,
 * and reloading data after a restart. Like JobsTest, it sends console actions and reads the
 * plugin's YAML files from disk, building its state with the fixtures from ServerTestBase.
 */
package com.norsarix.linkblocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Las reglas y caminos de error en los que se apoyan los trabajos. */
class RulesTest extends ServerTestBase {

    @Test
    void withoutAnEconomyThePluginDisablesItself() throws Exception {
        // Ends the default start, and out is cleared so that only the economy-less start is read.
        run("stop");
        out.clear();
        start(false);
        expect(String.join("\n", out), "¡Vault no encontrado o no hay plugin de economía!", "LinkBlocks desactivado.");
        assertFalse(server.getPluginManager().isPluginEnabled("LinkBlocks"));
        // A disabled plugin leaves lbs as an unknown command.
        expect(run("cmd console lbs list"), "Unknown command: lbs");
        // Clears the output again so this start's messages are not scanned by the checks in
        // stop().
        out.clear();
    }

    @Test
    void globalPurchaseRefusalsTakeNoMoney() throws Exception {
        homeBlock();
        config("global_blocks.home.buy_cost", 0.0);
        run("money Steve 50", "cmd Steve lbs globalblocks");
        // A cost of 0 means the block is not for sale.
        expect(run("click Steve 0"), "home is not for sale.");
        config("global_blocks.home.buy_cost", 100.0);
        run("cmd Steve lbs globalblocks");
        // A cost of 100 with only 50 in hand is refused.
        expect(run("click Steve 0"), "You need 100.00 for that.");
        run("money Steve 500", "item Steve DIRT 2304", "cmd Steve lbs globalblocks");
        // A full inventory (36 stacks of 64 dirt) is refused before charging, so the balance stays
        // 500.
        expect(run("click Steve 0", "money Steve"), "Not enough free slots (1 needed).", "[money] Steve 500.0");
        // Clicking 27, in Steve's own inventory below the shop view, frees a slot; home is then
        // given to him and placed from slot 0.
        run("cmd Steve lbs globalblocks", "click Steve 27", "cmd Admin lbs give home Steve", "hold Steve 0", "place Steve 5 63 5", "cmd Steve lbs globalblocks");
        // Once Steve has placed home, buying another is refused without charging.
        expect(run("click Steve 0", "money Steve"), "You already placed home.", "[money] Steve 500.0");
    }

    @Test
    void personalPurchaseRespectsLimitSaleAndOwnership() throws Exception {
        // With a default limit of 0, the view shows 0/0 and buying is refused.
        config("settings.default_personal_block_limit", 0);
        run("join Steve", "money Steve 1000", "cmd Steve lbs personalblocks");
        expect(run("view Steve"), "Limit reached (0/0)");
        expect(run("click Steve 0"), "You reached your personal block limit (0).");
        // This permission raises Steve's limit to 1.
        run("perm Steve linkblocks.personal.limit.1");
        config("personal_block_definitions.pb1.buy_cost", 0.0);
        run("cmd Steve lbs personalblocks");
        expect(run("click Steve 0"), "This personal block is not for sale.");
        config("personal_block_definitions.pb1.buy_cost", 500.0);
        // 2240 dirt is 35 stacks, leaving one free slot where pb1 needs two, so the balance stays
        // 1000.
        run("item Steve DIRT 2240", "cmd Steve lbs personalblocks");
        expect(run("click Steve 0", "money Steve"), "Not enough free slots (2 needed).", "[money] Steve 1000.0");
        // Clicking 27 frees the second slot.
        run("cmd Steve lbs personalblocks", "click Steve 27", "cmd Steve lbs personalblocks");
        expect(run("click Steve 0"), "You bought personal block pb1 for 500.00.");
        run("cmd Steve lbs personalblocks");
        // One purchase took 500 of 1000; a second purchase of the same block is refused.
        expect(run("click Steve 0", "money Steve"), "You already own this personal block.", "[money] Steve 500.0");
    }

    @Test
    void onePlacedCopyPerPersonalSet() {
        stevePersonal();
        // pgive leaves a second Set 1 copy in slot 0 after the first one is placed at (1, 63, 1).
        run("join Admin", "perm Admin op", "cmd Admin lbs pgive pb1 Steve", "hold Steve 0", "place Steve 1 63 1");
        // That second Set 1 copy is refused.
        expect(run("place Steve 2 63 2"), "You already placed set1 of pb1.", "[place] cancelled");
        // Set 2 can still be placed, and placing it links the block.
        expect(run("hold Steve 1", "place Steve 2 63 2"), "Personal block pb1 is now linked.");
    }

    @Test
    void globalBlockServesOwnerFriendsAndBypassOnly() {
        homePlacedBySteve();
        run("join Alex");
        // Alex is neither owner nor friend, so no teleport takes place.
        absent(run("move Alex 5.5 64 5.5"), "[teleport]");
        // Steps off the block after being added, so the next move is a fresh step onto it.
        run("cmd Steve lbs add home Alex", "move Alex 5.5 64 7.5");
        expect(run("move Alex 5.5 64 5.5"), "[teleport] Alex -> world 10.5 64.0 10.5");
        // Admin, as op, is served without being a friend.
        expect(run("move Admin 5.5 64 5.5"), "[teleport] Admin -> world 10.5 64.0 10.5");
    }

    @Test
    void personalBlockServesFriendsWithTheirPermissionCooldown() {
        stevePersonal();
        run("hold Steve 0", "place Steve 1 63 1", "hold Steve 1", "place Steve 9 63 9", "join Alex");
        absent(run("move Alex 1.5 64 1.5"), "[teleport]");
        // The cooldown permission lets Alex return 0.8 s later, well inside the 10 s that Steve
        // gets.
        run("cmd Steve lbs padd pb1 Alex", "perm Alex linkblocks.cooldown.personal.0", "move Alex 3.5 64 3.5");
        expect(run("move Alex 1.5 64 1.5"), "[teleport] Alex -> world 9.5 64.05 9.5");
        expect(run("wait 0.8", "move Alex 12.5 64 12.5", "move Alex 9.5 64 9.5"), "[teleport] Alex -> world 1.5 64.05 1.5");
    }

    @Test
    void lostBlocksKeepTheirIndexCostAndOwner() throws Exception {
        homeBlock();
        config("global_blocks.home.recovery_cost", 20.0);
        // Steve dies holding three LinkBlocks (home plus both pb1 sets), so entries 0 to 2 are
        // used and next_index becomes 3.
        run("cmd Admin lbs give home Steve", "money Steve 1000", "cmd Steve lbs personalblocks", "click Steve 0", "die Steve");
        YamlConfiguration lost = yaml("lost-blocks.yml");
        assertEquals(3, lost.getInt("next_index", 0));
        run("cmd Steve lbs lostblocks");
        // home uses its configured recovery cost of 20, while a personal set costs 100.
        expect(run("view Steve"), "\"home (Global)\"", "Costo recuperación: 20.00]", "\"Personal Link (Set 1)\"", "Costo recuperación: 100.00]");
        run("join Alex", "money Alex 1000", "cmd Alex lbs lostblocks", "money Admin 1000", "cmd Admin lbs lostblocks");
        // Neither Alex, who is not the owner, nor Admin, even as op, can recover Steve's entry,
        // and neither is charged.
        expect(run("click Alex 0", "money Alex"), "That LinkBlock belongs to another player.", "[money] Alex 1000.0");
        expect(run("click Admin 0", "money Admin"), "Only the owner can recover this block.", "[money] Admin 1000.0");
        run("click Steve 0");
        // Steve recovers entry 0 and then dies again while holding it.
        run("item Steve DIRT 64", "hold Steve 0", "die Steve");
        assertNotNull(yaml("lost-blocks.yml").getConfigurationSection("blocks.3"));
        // The new entry takes index 3, not the freed 0, and next_index moves on to 4.
        assertEquals(4, yaml("lost-blocks.yml").getInt("next_index", 0));
    }

    @Test
    void lostBlocksArePagedWithArrows() throws Exception {
        YamlConfiguration lost = yaml("lost-blocks.yml");
        // Writes 53 entries straight into the file before anyone opens the view.
        for (int i = 0; i < 53; i++) {
            lost.set("blocks." + i + ".owner", uuid("Steve").toString());
            lost.set("blocks." + i + ".item", new ItemStack(Material.DIRT).serialize());
        }
        lost.set("next_index", 53);
        lost.save(file("lost-blocks.yml"));
        run("join Steve", "cmd Steve lbs lostblocks");
        String first = run("view Steve");
        // A page holds 52 entries (slots 0 to 51), with the next arrow at 53, so 53 entries make 2
        // pages.
        expect(first, "[view] Lost Blocks (Pág 1/2)", "51: DIRT", "53: ARROW x1 \"Página Siguiente ->\"");
        // Page 1 has no previous arrow at 52.
        absent(first, "52: ARROW");
        run("click Steve 53");
        String second = run("view Steve");
        expect(second, "[view] Lost Blocks (Pág 2/2)", "0: DIRT", "52: ARROW x1 \"<- Página Anterior\"");
        // Page 2 holds only the 53rd entry, at slot 0.
        absent(second, "1: DIRT");
        run("click Steve 52");
        expect(run("view Steve"), "[view] Lost Blocks (Pág 1/2)");
        // Drops the log lines about missing NBT that these hand-written items produce, before
        // stop() scans the log.
        out.removeIf(line -> line.contains("no tiene NBT"));
    }

    @Test
    void breakingHonoursFullInventoryCreativeAndContainers() {
        homePlacedBySteve();
        run("item Steve DIRT 2304");
        // A full inventory cancels the break, and the block stays recorded.
        expect(run("break Steve 5 63 5"), "Your inventory is full; the block stays.", "[break] cancelled");
        assertNotNull(yaml("data/global-block/" + uuid("Steve") + ".yml").getConfigurationSection("placed_blocks.home"));
        String creative = run("gamemode Steve creative", "break Steve 5 63 5");
        // In creative mode the block is removed and no item is given or dropped.
        expect(creative, "removed (creative: no item)");
        absent(creative, "[drop]");
        // Alex gets home, and Admin places two chests side by side; Alex clicks 54, past their
        // 54-slot view, and then 0 to put home in the chest.
        run("cmd Admin lbs give home Alex", "join Alex", "cmd Admin lbs give home Alex", "item Admin CHEST 2", "hold Admin 1",
                "place Admin 2 63 2", "place Admin 3 63 2", "open Alex 2 63 2", "click Alex 54", "click Alex 0", "quit Alex");
        // Breaking the other chest neither drops home nor records it as lost.
        absent(run("gamemode Steve survival", "break Steve 3 63 2"), "[drop] DIAMOND_BLOCK");
        assertNull(yaml("lost-blocks.yml").getConfigurationSection("blocks.0"));
        String broken = run("break Steve 2 63 2");
        expect(broken, "[drop] CHEST x1");
        absent(broken, "[drop] DIAMOND_BLOCK");
        // Breaking the chest that holds home drops the chest but sends home to the lost list under
        // Alex, its owner.
        assertEquals(uuid("Alex").toString(), yaml("lost-blocks.yml").getString("blocks.0.owner"));
    }

    @Test
    void placedBlocksAndPublicLinksWorkAfterARestart() throws Exception {
        homePlacedBySteve();
        publicLink();
        // restart starts a new server on the same folder, so the placed block, its return point
        // and the public link must all be read back from disk.
        restart();
        expect(String.join("\n", out), "Cargados 1 bloques privados, 1 retornos privados, y 1 enlaces públicos en cachés.");
        run("join Steve");
        expect(run("move Steve 5.5 64 5.5"), "[teleport] Steve -> world 10.5 64.0 10.5");
        run("join Alex");
        // Alex, who never owned anything, can still use the reloaded public link.
        expect(run("move Alex 30.5 64 30.5"), "[teleport] Alex -> world 41.0 65.05 41.0");
    }
}
