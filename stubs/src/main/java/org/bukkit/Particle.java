// Stand-in for the Paper API (not Paper): particles draw nothing here.
package org.bukkit;

public enum Particle {
    CLOUD, CRIT, DUST, END_ROD, EXPLOSION, EXPLOSION_EMITTER, FLAME, PORTAL, SMOKE, SONIC_BOOM, SWEEP_ATTACK, TRIAL_SPAWNER_DETECTION;

    public record DustOptions(Color color, float size) { }
}
