// Stand-in for the Paper API (not Paper): a node of a YAML document, read and written by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> values;
    protected final Map<String, Object> defaults = new LinkedHashMap<>();

    public ConfigurationSection(Map<String, Object> values) { this.values = values; }

    @SuppressWarnings("unchecked")
    private static Object find(Map<String, Object> root, String path) {
        Object node = root;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(part);
        }
        return node;
    }

    /** The stored value, else the registered default. */
    public Object get(String path) {
        Object v = find(values, path);
        return v != null ? v : defaults.get(path);
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        Map<String, Object> node = values;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = node.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                node.put(parts[i], next);
            }
            node = (Map<String, Object>) next;
        }
        if (value == null) node.remove(parts[parts.length - 1]);
        else node.put(parts[parts.length - 1], value);
    }

    public boolean contains(String path) { return get(path) != null; }

    public void addDefault(String path, Object value) { defaults.put(path, value); }

    /**
     * deep is ignored and only this node's own keys come back; Bukkit with deep true also lists
     * every nested path, such as "a.b".
     */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(values.keySet()); }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        // The new section has no defaults, so its one-argument getters never fall back to
        // addDefault values; in Bukkit a child section still sees the root's defaults.
        return find(values, path) instanceof Map<?, ?> m ? new ConfigurationSection((Map<String, Object>) m) : null;
    }

    /** Without a fallback, a missing key gives the registered default. */
    public String getString(String path) { return getString(path, Objects.toString(defaults.get(path), null)); }
    public int getInt(String path) { return getInt(path, defaults.get(path) instanceof Number n ? n.intValue() : 0); }
    public double getDouble(String path) { return getDouble(path, defaults.get(path) instanceof Number n ? n.doubleValue() : 0); }
    public boolean getBoolean(String path) { return getBoolean(path, defaults.get(path) instanceof Boolean b && b); }

    public String getString(String path, String def) {
        Object v = find(values, path);
        return v != null ? String.valueOf(v) : def;
    }

    public int getInt(String path, int def) { return find(values, path) instanceof Number n ? n.intValue() : def; }
    public double getDouble(String path, double def) { return find(values, path) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path, boolean def) { return find(values, path) instanceof Boolean b ? b : def; }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) out.add(String.valueOf(o));
        return out;
    }
}
