// Stand-in for the Paper API (not Paper): a namespace:key pair.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public record NamespacedKey(String getNamespace, String getKey) {
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }

    /** "ns:key", or "key" in the minecraft namespace; null when it is not a valid key. */
    public static NamespacedKey fromString(String s) {
        if (s == null || s.isEmpty() || !s.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+")) return null;
        int i = s.indexOf(':');
        return i < 0 ? minecraft(s) : new NamespacedKey(s.substring(0, i), s.substring(i + 1));
    }

    public String asString() { return getNamespace + ":" + getKey; }

    @Override
    public String toString() { return asString(); }
}
