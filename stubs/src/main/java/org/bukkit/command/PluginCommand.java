// Stand-in for Bukkit's PluginCommand: a plugin.yml command with its executor and tab completer.
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command {
    /**
     * Starts null; Bukkit's starts as the owning plugin.
     */
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(List<String> aliases) {
        super(aliases);
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter tabCompleter) { this.tabCompleter = tabCompleter; }

    public CommandExecutor getExecutor() { return executor; }

    public TabCompleter getTabCompleter() { return tabCompleter; }
}
