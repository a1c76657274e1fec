package com.norsarix.linkblocks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Console;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Arranca el servidor sustituto en una carpeta temporal y carga el plugin por su plugin.yml,
 * como lo haría el servidor; las pruebas hablan con él por acciones de consola.
 */
abstract class ServerTestBase {

    @TempDir
    Path dir;
    Server server;
    final List<String> out = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        // Each test starts with an economy. Tests that need none restart by hand.
        start(true);
    }

    void start(boolean economy) throws Exception {
        server = new Server(dir.toFile(), economy, out::add);
        // The plugin is loaded through its plugin.yml on this class loader, as a server would load
        // it.
        server.load(getClass().getClassLoader());
        server.enable();
    }

    void restart() throws Exception {
        // stop disables the plugin, and the new Server reuses the same folder, so saved data
        // survives.
        run("stop");
        start(true);
    }

    @AfterEach
    void stop() {
        run("stop");
        String all = String.join("\n", out);
        // Markers for missing messages, errors or exceptions in any output fail the test after it
        // has run.
        for (String bad : List.of("[LB MSG NF]", "Titulo no definido", "Nombre Indefinido", "SEVERE", "Exception")) {
            assertFalse(all.contains(bad), all);
        }
    }

    /** Runs console actions and returns what they printed. */
    String run(String... lines) {
        // Only the lines added by these actions are returned.
        int from = out.size();
        for (String line : lines) Console.run(server, line);
        return String.join("\n", out.subList(from, out.size()));
    }

    static void expect(String output, String... parts) {
        for (String part : parts) assertTrue(output.contains(part), "falta '" + part + "' en:\n" + output);
    }

    static void absent(String output, String... parts) {
        for (String part : parts) assertFalse(output.contains(part), "sobra '" + part + "' en:\n" + output);
    }

    File file(String path) {
        return new File(dir.toFile(), "plugins/LinkBlocks/" + path);
    }

    YamlConfiguration yaml(String path) {
        return YamlConfiguration.loadConfiguration(file(path));
    }

    static UUID uuid(String name) {
        return Player.uuidOf(name);
    }

    /** Edits config.yml on disk, then /lbs reload. */
    void config(String path, Object value) throws IOException {
        YamlConfiguration config = yaml("config.yml");
        config.set(path, value);
        config.save(file("config.yml"));
        // The reload makes the plugin pick up the edited file.
        run("cmd console lbs reload");
    }

    /** Admin (op) and Steve online; "home" is a private block from (10.5, 64, 10.5) with set2 at (20.5, 64, 20.5). */
    void homeBlock() {
        run("join Admin", "perm Admin op", "join Steve", "item Admin DIAMOND_BLOCK", "cmd Admin lbs create home",
                "move Admin 10.5 64 10.5", "cmd Admin lbs set1 home", "move Admin 20.5 64 20.5", "cmd Admin lbs set2 home");
    }

    /** homeBlock, given to Steve and placed by him at (5, 63, 5). */
    void homePlacedBySteve() {
        homeBlock();
        run("cmd Admin lbs give home Steve", "hold Steve 0", "place Steve 5 63 5");
    }

    /** A public link "portal" from (30.5, 64, 30.5) to (40.5, 64, 40.5), loaded by /lbs reload. */
    void publicLink() {
        run("join Admin", "perm Admin op", "join Steve", "cmd Admin lbs public create portal", "move Admin 30.5 64 30.5", "cmd Admin lbs set1 portal",
                "move Admin 40.5 64 40.5", "cmd Admin lbs set2 portal", "cmd Admin lbs reload");
    }

    /** Steve buys personal block pb1 (set1 in slot 0, set2 in slot 1) with 1000 to spend. */
    void stevePersonal() {
        run("join Steve", "money Steve 1000", "cmd Steve lbs personalblocks", "click Steve 0");
    }
}
