// Stand-in for the Paper API (not Paper): a YAML document kept in a file, with defaults and comments.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {
    private final Map<String, List<String>> comments = new LinkedHashMap<>();
    private boolean copyDefaults;

    public FileConfiguration() { super(new LinkedHashMap<>()); }

    /** options().copyDefaults(true): save writes the defaults that the file lacks. */
    public FileConfiguration options() { return this; }

    public FileConfiguration copyDefaults(boolean copy) { copyDefaults = copy; return this; }

    public void setComments(String path, List<String> lines) { comments.put(path, lines); }

    @SuppressWarnings("unchecked")
    public void loadFromString(String text) {
        values.clear();
        // Comments in the loaded text are dropped, so save writes only those given through
        // setComments; Paper keeps loaded comments by default.
        Object root = new Yaml().load(text);
        if (root instanceof Map<?, ?> m) values.putAll((Map<String, Object>) m);
    }

    public void save(File file) throws IOException {
        if (copyDefaults) defaults.forEach((k, v) -> { if (!contains(k) || get(k) == v) set(k, v); });
        StringBuilder out = new StringBuilder();
        write(out, values, "", "");
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), out.toString(), StandardCharsets.UTF_8);
    }

    /** Block-style YAML, each key preceded by the comment lines set for its path. */
    @SuppressWarnings("unchecked")
    private void write(StringBuilder out, Map<String, Object> node, String prefix, String indent) {
        Yaml yaml = new Yaml();
        for (Map.Entry<String, Object> e : node.entrySet()) {
            String path = prefix + e.getKey();
            for (String c : comments.getOrDefault(path, List.of())) out.append(indent).append('#').append(c).append('\n');
            String key = yaml.dump(e.getKey()).trim();
            if (e.getValue() instanceof Map<?, ?> m) {
                out.append(indent).append(key).append(":\n");
                write(out, (Map<String, Object>) m, path + ".", indent + "  ");
            } else if (e.getValue() instanceof List<?> l && !l.isEmpty()) {
                out.append(indent).append(key).append(":\n");
                for (Object o : l) out.append(indent).append("- ").append(yaml.dump(o).trim()).append('\n');
            } else {
                out.append(indent).append(key).append(": ").append(yaml.dump(e.getValue()).trim()).append('\n');
            }
        }
    }
}
