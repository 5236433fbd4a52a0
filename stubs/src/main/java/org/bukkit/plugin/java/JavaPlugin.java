// Stand-in for the Paper API (not Paper): the base class of a plugin's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private static final Map<Class<?>, JavaPlugin> INSTANCES = new HashMap<>();

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader loader;
    private FileConfiguration config;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private boolean enabled;

    /** Called by the server right after it makes the instance. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader loader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        description.getCommands().forEach((name, info) ->
                commands.put(name, new PluginCommand(name, info == null ? "/" + name : String.valueOf(info.getOrDefault("usage", "/" + name)))));
        INSTANCES.put(getClass(), this);
    }

    public void onEnable() { }

    public void onDisable() { }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public boolean isEnabled() { return enabled; }
    @Override public String getName() { return description.getName(); }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Server getServer() { return server; }
    /**
     * The server's logger here; Bukkit gives each plugin its own logger, prefixed with the
     * plugin's name.
     */
    @Override public Logger getLogger() { return server.getLogger(); }

    /** Null for a command that plugin.yml does not declare. */
    public PluginCommand getCommand(String name) { return commands.get(name); }

    @Override
    public InputStream getResource(String path) { return loader.getResourceAsStream(path); }

    @Override
    public FileConfiguration getConfig() {
        // Loads config.yml only; Bukkit also sets the bundled config.yml resource as its defaults.
        if (config == null) config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        return config;
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            getLogger().severe("Could not save config.yml: " + e.getMessage());
        }
    }

    /**
     * Null for a class never initialized; Bukkit throws here instead of returning null.
     */
    public static <T extends JavaPlugin> T getPlugin(Class<T> type) { return type.cast(INSTANCES.get(type)); }
}
