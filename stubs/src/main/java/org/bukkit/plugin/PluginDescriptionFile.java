// Stand-in for the Paper API (not Paper): plugin.yml's name, version, main class and commands.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream in) {
        Map<String, Object> m = new Yaml().load(in);
        this.yaml = m != null ? m : new LinkedHashMap<>();
    }

    /**
     * A missing key gives the text "null"; Bukkit rejects a plugin.yml lacking name, version or
     * main.
     */
    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object c = yaml.get("commands");
        return c instanceof Map ? (Map<String, Map<String, Object>>) c : Map.of();
    }
}
