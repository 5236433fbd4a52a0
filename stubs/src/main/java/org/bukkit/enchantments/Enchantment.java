// Stand-in for the Paper API (not Paper): an enchantment, known by its key.
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

public record Enchantment(NamespacedKey getKey) {
    public static final Enchantment SHARPNESS = new Enchantment(NamespacedKey.minecraft("sharpness"));
}
