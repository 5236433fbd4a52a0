// Stand-in for the Paper API (not Paper): the kinds of potion effect the plugin gives, known by their key.
package org.bukkit.potion;

import org.bukkit.NamespacedKey;

/**
 * Only these fourteen types exist here, built straight from their minecraft keys; Paper's registry
 * holds every vanilla effect.
 */
public record PotionEffectType(NamespacedKey getKey) {
    public static final PotionEffectType ABSORPTION = of("absorption");
    public static final PotionEffectType BLINDNESS = of("blindness");
    public static final PotionEffectType GLOWING = of("glowing");
    public static final PotionEffectType HASTE = of("haste");
    public static final PotionEffectType INSTANT_HEALTH = of("instant_health");
    public static final PotionEffectType JUMP_BOOST = of("jump_boost");
    public static final PotionEffectType MINING_FATIGUE = of("mining_fatigue");
    public static final PotionEffectType NIGHT_VISION = of("night_vision");
    public static final PotionEffectType REGENERATION = of("regeneration");
    public static final PotionEffectType RESISTANCE = of("resistance");
    public static final PotionEffectType SLOWNESS = of("slowness");
    public static final PotionEffectType SPEED = of("speed");
    public static final PotionEffectType STRENGTH = of("strength");
    public static final PotionEffectType WEAKNESS = of("weakness");

    private static PotionEffectType of(String key) { return new PotionEffectType(NamespacedKey.minecraft(key)); }

    /** The key without its namespace, e.g. "slowness". */
    public String getName() { return getKey.getKey(); }

    @Override
    public String toString() { return getName(); }
}
