// Stand-in for the Paper API (not Paper): one attribute of an entity: base value and modifiers.
package org.bukkit.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AttributeInstance {
    private final double defaultValue;
    private double baseValue;
    private final List<AttributeModifier> modifiers = new ArrayList<>();

    /** Starts at the given default (an attribute's own, or a mob's). */
    public AttributeInstance(Attribute attribute, double defaultValue) {
        this.defaultValue = defaultValue;
        this.baseValue = defaultValue;
    }

    public double getDefaultValue() { return defaultValue; }
    public double getBaseValue() { return baseValue; }
    public void setBaseValue(double value) { baseValue = value; }

    public Collection<AttributeModifier> getModifiers() { return new ArrayList<>(modifiers); }
    public void addModifier(AttributeModifier m) { modifiers.add(m); }
    public void removeModifier(AttributeModifier m) { modifiers.remove(m); }

    /** Base plus ADD_NUMBER amounts, times 1 + the ADD_SCALAR amounts, times 1 + each MULTIPLY_SCALAR_1 amount. */
    public double getValue() {
        double v = baseValue, scalar = 1;
        for (AttributeModifier m : modifiers) if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) v += m.getAmount();
        for (AttributeModifier m : modifiers) if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR) scalar += m.getAmount();
        v *= scalar;
        for (AttributeModifier m : modifiers) if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) v *= 1 + m.getAmount();
        return v;
    }
}
