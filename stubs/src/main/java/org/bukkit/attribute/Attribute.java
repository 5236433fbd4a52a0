// Stand-in for the Paper API (not Paper): the attributes the plugin reads or changes, with their vanilla defaults for players.
package org.bukkit.attribute;

public enum Attribute {
    ATTACK_DAMAGE(1), ATTACK_SPEED(4), FALL_DAMAGE_MULTIPLIER(1), JUMP_STRENGTH(0.42), MAX_HEALTH(20), MOVEMENT_SPEED(0.1),
    SCALE(1), STEP_HEIGHT(0.6);

    private final double defaultValue;

    Attribute(double defaultValue) { this.defaultValue = defaultValue; }

    /** The vanilla default for a player (mobs may start elsewhere). */
    public double getDefault() { return defaultValue; }
}
