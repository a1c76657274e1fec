// Stand-in for Bukkit's FileConfiguration: a root section with defaults, options and save(File).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.ConfigurationSection;

/**
 * save(File) adds missing defaults when asked, prefixes each header line with "# ", then writes
 * saveToString; unlike Bukkit, it makes no missing parent folders first.
 */
public abstract class FileConfiguration extends ConfigurationSection {
    /** The options LinkBlocks sets: copy defaults on save, and a header comment. */
    public final class Options {
        private boolean copyDefaults;
        private String header;

        public Options copyDefaults(boolean value) {
            copyDefaults = value;
            return this;
        }

        public Options header(String value) {
            header = value;
            return this;
        }
    }

    private final Options options = new Options();

    public Options options() { return options; }

    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    public ConfigurationSection getDefaults() { return defaults; }

    public abstract String saveToString();

    public void save(File file) throws IOException {
        if (options.copyDefaults && defaults != null) addMissing(defaults);
        StringBuilder text = new StringBuilder();
        if (options.header != null) for (String line : options.header.split("\n")) text.append("# ").append(line).append('\n');
        Files.writeString(file.toPath(), text.append(saveToString()), StandardCharsets.UTF_8);
    }
}
