// Stand-in for the Paper API (not Paper): one attribute of an entity: its base value.
package org.bukkit.attribute;

public class AttributeInstance {
    private final double defaultValue;
    private double baseValue;

    /** Starts at the given default (an attribute's own, or a mob's). */
    public AttributeInstance(Attribute attribute, double defaultValue) {
        this.defaultValue = defaultValue;
        this.baseValue = defaultValue;
    }

    public double getDefaultValue() { return defaultValue; }
    public double getBaseValue() { return baseValue; }
    public void setBaseValue(double value) { baseValue = value; }

    public double getValue() { return baseValue; }
}
