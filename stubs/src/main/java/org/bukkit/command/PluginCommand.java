// Stand-in for the Paper API (not Paper): what JavaPlugin.getCommand returns.
package org.bukkit.command;

public class PluginCommand extends Command {
    public PluginCommand(String name, String usage) { super(name, usage); }
}
