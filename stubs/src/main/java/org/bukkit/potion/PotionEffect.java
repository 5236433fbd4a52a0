// Stand-in for the Paper API (not Paper): an effect with its remaining ticks (-1 infinite); immutable.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType getType, int getDuration, int getAmplifier,
                           boolean isAmbient, boolean hasParticles, boolean hasIcon) {
    public static final int INFINITE_DURATION = -1;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this(type, duration, amplifier, false, true, true);
    }

    /** The same effect with another duration: how the server counts it down. */
    public PotionEffect withDuration(int duration) {
        return new PotionEffect(getType, duration, getAmplifier, isAmbient, hasParticles, hasIcon);
    }
}
