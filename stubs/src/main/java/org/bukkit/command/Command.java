// Stand-in for Bukkit's Command: the aliases it is also called by.
package org.bukkit.command;

import java.util.List;

public class Command {
    private final List<String> aliases;

    public Command(List<String> aliases) {
        this.aliases = aliases;
    }

    public List<String> getAliases() { return aliases; }
}
