// Stand-in for the Paper API (not Paper): an amount added to an attribute, and how it is added.
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;

public record AttributeModifier(NamespacedKey getKey, double getAmount, Operation getOperation, EquipmentSlotGroup getSlotGroup) {
    public enum Operation { ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1 }
}
