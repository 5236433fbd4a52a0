// Stand-in for the Paper API (not Paper): what the server knows of a loaded plugin.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();

    File getDataFolder();

    Logger getLogger();

    Server getServer();

    FileConfiguration getConfig();

    void saveConfig();

    InputStream getResource(String path);

    PluginDescriptionFile getDescription();

    boolean isEnabled();
}
